/*
 * Runs MainActivity end to end for files given as system properties. It plays the Dart side with
 * one channel call per path, and the phone's side by answering whatever activity each call starts.
 * Write settings start revoked, so the first call goes through the settings screen; the grant
 * property decides whether the grant is on when that screen returns, and once on it stays on for
 * later paths. Any other started activity is taken as the contact chooser and driven by
 * chooseContact. At the end it prints the three Settings.System sounds, every audio row, the
 * contact's ringtone and the last toast.
 */
package com.veltanex.rooster.sound.ringtones.ringtones_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import androidsystem.SystemContentProvider;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The start: plays the phone's and the Dart side's part around MainActivity.
 * mvn -q test -Dtest=RingtoneChannelExample -Dmethod=setRingtoneCustom -Dfiles=a.mp3,b.mp3 [-Dgrant=false]
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneChannelExample {

    @Test
    public void run() throws Exception {
        String method = System.getProperty("method", "setRingtoneCustom");
        // Grant is on unless the property is exactly "false"; leaving it out means granted.
        boolean grant = !"false".equals(System.getProperty("grant"));
        Robolectric.setupContentProvider(SystemContentProvider.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Revoked before the activity exists so the first call sees no grant.
        setWriteSettings(app, AppOpsManager.MODE_ERRORED);
        Robolectric.setupContentProvider(SystemContentProvider.class, ContactsContract.AUTHORITY);
        ContentValues alex = new ContentValues();
        alex.put(ContactsContract.Contacts.DISPLAY_NAME, "Alex");
        // The contacts provider is fresh here, so Alex's row URI ends in id 1.
        Uri contact = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, alex);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Without a files property, "".split gives one empty string, so one call with an empty
        // path is still sent; -Dfiles=a.mp3,b.mp3 sends two calls in that order.
        for (String path : System.getProperty("files", "").split(",")) {
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
                    "gizmo.apps.dev/ringtone", new MethodCall(method, Map.of("file", path)), new Printer(path));
            // Null when the call started nothing, such as a later path once the grant is already
            // on.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
                System.out.println("opened " + started.intent.getAction() + " (request " + started.requestCode
                        + "), toast: " + ShadowToast.getTextOfLatestToast());
                if (grant) {
                    setWriteSettings(app, AppOpsManager.MODE_ALLOWED);
                }
                // Returned with RESULT_CANCELED as the settings screen does; whether the sound is
                // then set rests on the grant switched just above.
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            } else if (started != null) {
                chooseContact(app, started.intent, contact);
            }
        }

        System.out.println("ringtone:     " + Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        System.out.println("notification: " + Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        System.out.println("alarm:        " + Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // A null projection makes the stub return every column seen with _id first, which is why
        // getLong(0) is the row id; a row without _data prints 0 bytes.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (rows.moveToNext()) {
                String data = rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.DATA));
                System.out.println("media row " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + rows.getLong(0)
                        + ": " + rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.TITLE)) + ", "
                        + (data == null ? 0 : new File(data).length()) + " bytes");
            }
        }
        String[] columns = {ContactsContract.Contacts.CUSTOM_RINGTONE};
        try (Cursor rows = app.getContentResolver().query(contact, columns, null, null, null)) {
            rows.moveToFirst();
            System.out.println("contact " + contact + " (Alex) ringtone: " + rows.getString(0));
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The phone's part: starts the activity the app asked for, grants WRITE_CONTACTS and picks the contact. */
    private static void chooseContact(Application app, Intent intent, Uri contact) throws Exception {
        // Built with the started intent itself so the chooser's getData is the media URI
        // MainActivity passed.
        Activity chooser = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("started " + intent.getComponent().getClassName() + " for " + intent.getData());
        // Null when WRITE_CONTACTS is already held, as for a later path after the first chooser
        // was granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("asked for " + String.join(", ", asked.requestedPermissions) + ": granted");
            // Robolectric neither grants nor calls back on its own, so both are done here, the
            // grant first so the chooser's later checks see it.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        System.out.println("picker " + pick.intent.getAction() + " " + pick.intent.getData() + ": picked " + contact);
        // Always picks the same contact, so with several files the last write wins.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Drops activity starts still queued so the next path's check sees only what that call
        // started.
        shadowOf(chooser).clearNextStartedActivities();
    }

    private static void setWriteSettings(Application app, int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Prints each reply with its path; because the stub messenger answers synchronously, it prints
     * before the settings screen or chooser is handled.
     */
    private static class Printer implements MethodChannel.Result {
        private final String path;

        Printer(String path) {
            this.path = path;
        }

        @Override
        public void success(Object result) {
            System.out.println(path + " -> \"" + result + "\"");
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(path + " -> error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println(path + " -> not implemented");
        }
    }
}
