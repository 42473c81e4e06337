/*
 * Drives MainActivity through its ringtone method channel as the Dart side would, and checks where
 * each sound ends up. setUp registers SystemContentProvider for media and contacts, creates the
 * activity and writes a small file. call sends one method with that file's path and returns the
 * reply as one string. Tests then read a Settings.System value or a contact's CUSTOM_RINGTONE and
 * expect a media URI whose bytes equal the file's. Along the way they switch the write-settings
 * grant through the AppOpsManager shadow and answer the settings screen and contact picker by
 * hand.
 */
package com.veltanex.rooster.sound.ringtones.ringtones_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import androidsystem.SystemContentProvider;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private File sound;
    /**
     * assertHoldsSound compares every byte read back through the media provider against this
     * array.
     */
    private final byte[] bytes = "ID3 a short sound".getBytes();

    @Before
    public void setUp() throws Exception {
        // Both are registered before the activity is created, each as its own instance with its
        // own rows and ids, so resolver calls on either authority stay in memory.
        Robolectric.setupContentProvider(SystemContentProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(SystemContentProvider.class, ContactsContract.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        // Creating the activity makes the FlutterActivity stub build the engine and call
        // configureFlutterEngine, so the channel handler is in place before any call.
        activity = Robolectric.setupActivity(MainActivity.class);
        sound = folder.newFile("bell.mp3");
        Files.write(sound.toPath(), bytes);
    }

    @Test
    public void setRingtoneCustomMakesTheFileTheDefaultRingtone() throws Exception {
        assertEquals("status", call("setRingtoneCustom", sound.getPath()));
        assertHoldsSound(Settings.System.RINGTONE);
    }

    @Test
    public void setAlarmRingtoneCustomMakesTheFileTheDefaultAlarm() throws Exception {
        assertEquals("status", call("setAlarmRingtoneCustom", sound.getPath()));
        assertHoldsSound(Settings.System.ALARM_ALERT);
    }

    @Test
    public void setNotificationRingtoneCustomMakesTheFileTheDefaultNotificationSound() throws Exception {
        assertEquals("status", call("setNotificationRingtoneCustom", sound.getPath()));
        assertHoldsSound(Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void withoutWriteSettingsEachTypeOpensTheSettingsScreenAndIsSetOnceGranted() throws Exception {
        // Each row holds the method, the request code the settings screen should be started with,
        // and the Settings.System key the sound should land in.
        Object[][] types = {
                {"setRingtoneCustom", 123, Settings.System.RINGTONE},
                {"setAlarmRingtoneCustom", 124, Settings.System.ALARM_ALERT},
                {"setNotificationRingtoneCustom", 125, Settings.System.NOTIFICATION_SOUND}};
        for (Object[] type : types) {
            // Revoked on every pass because the previous pass left the grant allowed.
            setWriteSettings(AppOpsManager.MODE_ERRORED);
            assertEquals("status", call((String) type[0], sound.getPath()));
            assertNull(Settings.System.getString(app.getContentResolver(), (String) type[2]));

            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(type[1], settings.requestCode);
            // The grant is switched on before the screen returns with RESULT_CANCELED, as that
            // screen does, so the set is expected to follow from the grant alone, not from the
            // result code.
            setWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertHoldsSound((String) type[2]);
        }
    }

    @Test
    public void returningWithoutTheGrantAsksAgainAndSetsNothing() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        call("setRingtoneCustom", sound.getPath());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // One toast is expected when the screen opens, and a longer one below when the activity
        // comes back still without the grant.
        assertEquals("Please allow permission to set sound as Ringtone", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please allow permission to set sound as Ringtone, Alarm and Notification.",
                ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void checkedInputIsAnswered() throws Exception {
        // A file that does not exist answers "Error Occured..", and a method the handler doesn't
        // know answers notImplemented.
        assertEquals("Error Occured..", call("setRingtoneCustom", new File(folder.getRoot(), "none.mp3").getPath()));
        assertEquals("notImplemented", call("setVolume", sound.getPath()));

        // A path whose bytes can't be read leaves the defaults as they were.
        String folderPath = folder.newFolder("sounds").getPath();
        assertEquals("status", call("setRingtoneCustom", folderPath));
        assertEquals("status", call("setNotificationRingtoneCustom", folderPath));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // With the battery shadow reporting capacity -1, the alarm call is expected to fail with
        // code UNAVAILABLE and write nothing.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -1);
        assertEquals("error UNAVAILABLE", call("setAlarmRingtoneCustom", sound.getPath()));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void setContactRingtoneCustomGivesThePickedContactTheSound() throws Exception {
        Uri contact = addContact();
        // Scoped storage: no folder can be made at the storage root.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "RingtonesApp").createNewFile());
        // A plain file now sits where a RingtonesApp folder would go, and createNewFile returning
        // true shows nothing was there before, so the contact flow below is checked to work
        // without that folder.
        Activity chooser = chooseContact();
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, asked.requestedPermissions);
        // Robolectric never answers a permission request itself: the grant is recorded first so
        // later checks see it, then the callback is invoked by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Answers the picker with the contact's row URI, which the chooser updates and
        // SystemContentProvider matches to exactly that row.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertTrue(chooser.isFinishing());
        assertHoldsSound(Uri.parse(customRingtone(contact)));
    }

    @Test
    public void aRefusedPermissionOrACancelledPickLeavesTheContactAsItWas() throws Exception {
        Uri contact = addContact();
        Activity refused = chooseContact();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals("Please allow permission to set a contact's ringtone", ShadowToast.getTextOfLatestToast());

        // With the grant already held, this chooser skips the request and opens the picker
        // straight from onCreate.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Activity cancelled = chooseContact();
        ShadowActivity.IntentForResult pick = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // CUSTOM_RINGTONE was never put on the row, so the stub's cursor gives null; any write
        // would show here.
        assertNull(customRingtone(contact));
    }

    /**
     * In a freshly registered SystemContentProvider the first insert returns the contacts table
     * URI with id 1 appended.
     */
    private Uri addContact() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, "Alex");
        return app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /** Sends the contact method and starts the activity that the app asked for, by its class name. */
    private Activity chooseContact() throws Exception {
        // MainActivity must reply "true" and have started an activity with startActivity;
        // getNextStartedActivity takes that intent off the queue.
        assertEquals("true", call("setContactRingtoneCustom", sound.getPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Builds the class the intent names, with that intent, so the chooser's
        // getIntent().getData() is the media URI; setup() runs onCreate and its permission check.
        return Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    private String customRingtone(Uri contact) {
        String[] columns = {ContactsContract.Contacts.CUSTOM_RINGTONE};
        try (Cursor row = app.getContentResolver().query(contact, columns, null, null, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    /**
     * The reply is here only because the BinaryMessenger stub calls the handler synchronously
     * inside send; an answer given later leaves null. The one-element array lets the anonymous
     * Result write a local, and errors fold into "error " plus the code.
     */
    private String call(String method, String path) {
        String[] reply = new String[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("gizmo.apps.dev/ringtone",
                new MethodCall(method, Map.of("file", path)), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = (String) result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        return reply[0];
    }

    private void assertHoldsSound(String setting) throws Exception {
        // An unset setting gives null, which Uri.parse rejects with an exception, so this also
        // fails when nothing was written.
        assertHoldsSound(Uri.parse(Settings.System.getString(app.getContentResolver(), setting)));
    }

    private void assertHoldsSound(Uri uri) throws Exception {
        // Opening the URI goes to SystemContentProvider.openFile, which opens the file named by
        // the row's _data column.
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package; the tests use MODE_ERRORED as
     * refused and MODE_ALLOWED as granted.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
