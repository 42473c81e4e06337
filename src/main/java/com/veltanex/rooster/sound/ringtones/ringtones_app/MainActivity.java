/*
 * Lets a Flutter app set a local audio file as the phone ringtone, alarm or notification sound, or
 * pass it on to a contact picker, through the "gizmo.apps.dev/ringtone" method channel.
 * handleMethodCall reads the "file" path, checks the battery reading and that the file exists,
 * then calls applyRingtoneType (ringtone, alarm, notification) or setContactRingtone (contact).
 * Every setter has two paths. From Android Q on, it inserts a MediaStore row and writes the bytes
 * through the returned URI. Before Q, it copies the file into RingtonesApp with copyToRingtoneDir,
 * deletes any row with the same path and inserts a new one. Because changing a default sound needs
 * the system-settings write permission, applyRingtoneType saves the file in static fields, and
 * onActivityResult uses it once the user comes back from the settings screen.
 */
package com.veltanex.rooster.sound.ringtones.ringtones_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends FlutterActivity {


    /**
     * Last file passed to applyRingtoneType, kept so onActivityResult can finish the job after the
     * settings screen closes. It is static, so every instance shares it, and each new call
     * replaces it. Only applyRingtoneType ever assigns it, so it still holds the last file after
     * that file has been set.
     */
    public static File pendingFile = null;
    /**
     * Type string ("ring", "noti" or "alarm") saved together with pendingFile; onActivityResult
     * picks the setter by request code instead of reading this value.
     */
    public static String pendingType = null;

    /**
     * The three codes (123, 124, 125) tell onActivityResult which kind of sound was waiting for
     * the settings permission. They must differ from each other and from 111, the code used for
     * the storage-permission request.
     */
    public static int ringtoneRequestCode = 123;
    public static int alarmRequestCode = 124;
    public static int notificationRequestCode = 125;


    /**
     * Registers the file in MediaStore as a ringtone (before Q, a copy in RingtonesApp on external
     * storage, made once the storage permissions are held), then opens ChooseContactActivity with
     * the new media URI for the user to pick a contact. It does not need WRITE_SETTINGS, so it does
     * not go through applyRingtoneType.
     */
    private String setContactRingtone(File file) {
        ContentValues values = new ContentValues();
        // Every file passed in gets the same title and display name, "Ringtone", whatever its own
        // name is.
        values.put(MediaStore.MediaColumns.TITLE, "Ringtone");

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Ringtone");

        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        // Q and later: the MediaStore row is created first under RELATIVE_PATH, and the content is
        // then streamed into it. No storage permission is checked on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Ringtones/Ringtone");

            // The URI returned here names the new media item; it is both the write target and the
            // data handed to the contact picker.
            Uri uri = getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream outputStream = null;
            try {
                outputStream = getApplicationContext().getContentResolver().openOutputStream(uri);
                // The buffer is sized to the whole file, cast to int, so the entire file sits in
                // memory. For example, a 2 MB file needs a 2,097,152-byte array, which one read
                // call fills.
                byte[] bytes = new byte[(int) file.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                    outputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    // The inner catch handles failures while reading or writing; the outer catch
                    // handles a failure while opening the output stream. Both end with "false",
                    // which handleMethodCall returns to Dart.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return "false";
                }
            } catch (Exception e) {
                return "false";
            }
            try {
                // The explicit class name sends this ACTION_EDIT intent only to
                // ChooseContactActivity, found under this app's package name. "true" means only
                // that the activity was started, not that a contact was chosen.
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.setClassName(getPackageName(), getPackageName() + ".ChooseContactActivity");
                startActivity(intent);
                return "true";
            } catch (Exception e) {
                return "false";
            }

        } else {
            // Before Q the copy is written to shared external storage, so both storage permissions
            // must already be held. Otherwise they are requested with code 111 and "" is returned
            // at once. onRequestPermissionsResult only forwards to super, so this class does not
            // resume the request after a grant.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String outputDirPath = String.valueOf(Environment.getExternalStorageDirectory()) +
                        File.separator +
                        "RingtonesApp" +
                        File.separator;
                File outputDir = new File(outputDirPath);
                try {
                    // The copy replaces file from here on. If copyToRingtoneDir throws an
                    // IOException, only the stack trace is printed, file still points at the
                    // original, and the row below is built from the original path.
                    file = copyToRingtoneDir(file, outputDir);
                    if (file == null || !file.exists()) {
                        return "Error";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                // Before Q, MediaStore finds the audio by this absolute path in DATA, so the row
                // points at the copy in RingtonesApp.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                // getContentUriForPath picks the audio table for this path. The delete removes any
                // row already stored for the same DATA path, so the insert that follows does not
                // create a second entry. With timestamped copy names, such a row exists only when
                // an earlier copy was made within the same second.
                final Uri contentUri =
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                getApplicationContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{file.getAbsolutePath()});
                Uri newUri = getApplicationContext().getContentResolver().insert(contentUri, values);
                try {
                    Intent intent = new Intent(Intent.ACTION_EDIT, newUri);
                    intent.setClassName(getPackageName(), getPackageName() + ".ChooseContactActivity");
                    startActivity(intent);
                    return "true";
                } catch (Exception e) {
                    return "false";
                }
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
                return "";
            }
        }
    }


    /**
     * Copies inputFile into destinationDir under a timestamped name and returns the copy, or null
     * when the directory is missing and cannot be made, or a file cannot be opened. mkdir creates
     * only the last level, so the parent has to exist already.
     */
    private File copyToRingtoneDir(File inputFile, File destinationDir) throws IOException {
        if (!destinationDir.exists()) {
            if (!destinationDir.mkdir())
                return null;
        }
        // The name is precise to the second, for example ringtone_<8-digit date>_<6-digit
        // time>.mp3, in the default locale and time zone. Two copies made within the same second
        // share one name, and the later copy overwrites the earlier.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String outputFilePath = destinationDir.getPath() +
                File.separator + "ringtone_" + timeStamp + ".mp3";
        File outputFile = new File(outputFilePath);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // If the input cannot be opened, inChannel is still null. If the output cannot be
            // opened, the input channel is closed before null is returned.
            inChannel = new FileInputStream(inputFile).getChannel();
            outChannel = new FileOutputStream(outputFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (inChannel != null)
                inChannel.close();
            return null;
        }
        try {
            // Copies from offset 0 for the input's full size. The finally block closes both
            // channels even when the transfer throws; that IOException then passes to the caller.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return outputFile;
    }


    /**
     * Reads the battery charge property from BatteryManager. handleMethodCall only checks whether
     * the value equals -1, so any other value, 0 included, lets the request go on.
     */
    private int getBatteryCapacity() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Takes the extension from the path string and maps it to a MIME type, for example
     * "/x/tone.mp3" → "mp3" → "audio/mpeg". An extension with no mapping gives null, and the
     * setters on the Q path store that null as the MIME type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Each of the four method names reads the "file" argument and runs the same checks in the same
     * order: battery reading first, then whether the file exists. A -1 battery reading is reported
     * as the error "UNAVAILABLE". A missing file comes back as a successful "Error Occured.."
     * string, not as an error. Names not listed get notImplemented.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("setRingtoneCustom")) {
            int batteryLevel = getBatteryCapacity();
            // If the "file" argument is missing, filePath is null and new File(null) throws
            // NullPointerException before any result is sent.
            String filePath = call.argument("file");
            File inputFile = new File(filePath);
            if (batteryLevel != -1) {
                if (inputFile.exists()) {
                    // "status" is reported once applyRingtoneType returns, whether the sound was
                    // set or the settings screen was opened instead; the setter's own return
                    // string is not passed on.
                    applyRingtoneType(this, inputFile, "ring");
                    result.success("status");
                } else {
                    result.success("Error Occured..");
                }
            } else {
                result.error("UNAVAILABLE", "Battery level not available.", null);
            }
        } else if (call.method.equals("setAlarmRingtoneCustom")) {
            int batteryLevel = getBatteryCapacity();
            String filePath = call.argument("file");
            File inputFile = new File(filePath);
            if (batteryLevel != -1) {
                if (inputFile.exists()) {
                    applyRingtoneType(this, inputFile, "alarm");
                    result.success("status");
                } else {
                    result.success("Error Occured..");
                }
            } else {
                result.error("UNAVAILABLE", "Battery level not available.", null);
            }
        } else if (call.method.equals("setNotificationRingtoneCustom")) {
            int batteryLevel = getBatteryCapacity();
            String filePath = call.argument("file");
            File inputFile = new File(filePath);
            if (batteryLevel != -1) {
                if (inputFile.exists()) {
                    applyRingtoneType(this, inputFile, "noti");
                    result.success("status");
                } else {
                    result.success("Error Occured..");
                }
            } else {
                result.error("UNAVAILABLE", "Battery level not available.", null);
            }
        } else if (call.method.equals("setContactRingtoneCustom")) {
            int batteryLevel = getBatteryCapacity();
            String filePath = call.argument("file");
            File inputFile = new File(filePath);
            if (batteryLevel != -1) {
                if (inputFile.exists()) {
                    // Only the contact path returns the setter's own string to Dart: "true",
                    // "false", "Error", or "" when storage permissions were just requested.
                    result.success(setContactRingtone(inputFile));
                } else {
                    result.success("Error Occured..");
                }
            } else {
                result.error("UNAVAILABLE", "Battery level not available.", null);
            }
        } else {
            result.notImplemented();
        }
    }


    /**
     * Follows the same two paths as setContactRingtone but then makes the new item the default
     * alarm. That call writes system settings, so it is reached only through applyRingtoneType or
     * onActivityResult after canWrite has passed. Both callers ignore the returned string.
     */
    private String setAlarmRingtone(File file) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, "alarm");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "alarm");
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Puts the file under Alarms/ringtones in shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Alarms/ringtones");

            Uri uri = getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);


            OutputStream outputStream = null;
            try {
                outputStream = getApplicationContext().getContentResolver().openOutputStream(uri);
                byte[] bytes = new byte[(int) file.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                    outputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    // The default alarm is changed only after all bytes have been written, so a
                    // failed write leaves the earlier alarm sound in place.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                            RingtoneManager.TYPE_ALARM, uri);
                    Toast.makeText(getApplicationContext(), "Alarm Ringtone set Successfully..!", Toast.LENGTH_SHORT).show();
                    return "true";
                } catch (IOException e) {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return "false";
                }
            } catch (Exception e) {
                return "false";
            }
        } else {


            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String outputDirPath = String.valueOf(Environment.getExternalStorageDirectory()) +
                        File.separator +
                        "RingtonesApp" +
                        File.separator;
                File outputDir = new File(outputDirPath);
                try {
                    file = copyToRingtoneDir(file, outputDir);
                    if (file == null || !file.exists()) {
                        return "Error";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                final Uri contentUri =
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                getApplicationContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{file.getAbsolutePath()});
                Uri newUri = getApplicationContext().getContentResolver().insert(contentUri, values);


                // Before Q, the URI from insert becomes the default alarm directly. The copy,
                // delete and insert steps are the same as in setContactRingtone.
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newUri);

                Toast.makeText(getApplicationContext(), "Alarm Ringtone set Successfully..!", Toast.LENGTH_SHORT).show();

                return "true";
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
                return "";
            }
        }
    }


    /**
     * Public, with a separate Context used for the resolver and toasts; both callers pass the
     * application context. On Q the row takes its metadata from the file: name as title, MIME type
     * from the extension, size, and the artist "Ringtones". It returns a success or failure
     * sentence, or "" when storage permissions were requested.
     */
    public String setNotificationRingtone(File file, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getAbsolutePath()));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.ARTIST, "Ringtones");

            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                // Same whole-file buffer as in the other setters: the size is cast to int and a
                // single read call fills it.
                byte[] bytes = new byte[(int) file.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                    outputStream.close();
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e("ddd", "");
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return "Notification Ringtone Not set Successfully";
                }
                // After a successful write the stream is closed once more before the default sound
                // is changed.
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception e) {

                Log.e("ddd", "");
                return "Notification Ringtone Not set Successfully";
            }

            // Reached only when the write succeeded; any failure above has already returned the
            // "Not set" string.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, uri);
            Toast.makeText(context, "Notification Ringtone set Successfully..!", Toast.LENGTH_SHORT).show();
            return "Ringtone set Successfully";

        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                String outputDirPath = String.valueOf(Environment.getExternalStorageDirectory()) +
                        File.separator +
                        "RingtonesApp" +
                        File.separator;
                File outputDir = new File(outputDirPath);
                try {
                    file = copyToRingtoneDir(file, outputDir);
                    if (file == null || !file.exists()) {
                        return "Error";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick:1 " + file.getAbsolutePath());
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.ARTIST, "Ringtones");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);


                // As in the other pre-Q paths, the old row for this path is deleted before the
                // fresh row is inserted.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick: 3" + uri);
                resolver.delete(uri, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{file.getAbsolutePath()});
                Uri newUri = resolver.insert(uri, values);
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick:2 " + newUri);
                // Catching Throwable covers runtime exceptions and errors as well. Any failure is
                // shown in a toast and turned into the failure string.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_NOTIFICATION,
                            newUri
                    );
                    Toast.makeText(context, "Notification Ringtone set Successfully", Toast.LENGTH_SHORT).show();
                    return "Notification Ringtone set Successfully";
                } catch (Throwable t) {
                    Toast.makeText(context, "Ringtone Not Set" + t, Toast.LENGTH_SHORT).show();
                    return "Notification Ringtone Not set Successfully";
                }

            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
                return "";
            }
        }
    }


    /**
     * Does for the phone ringtone what setNotificationRingtone does for the notification sound.
     * The pre-Q path keeps the copy in its own variable and returns "Error" if copying throws, so
     * the original path is never registered. The artist is "Ringtones" on Q and "sirens and horns"
     * before Q.
     */
    public String setRingtone(File file, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getAbsolutePath()));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.ARTIST, "Ringtones");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                // Same pattern again: the whole file is read into one int-sized buffer, written
                // through the MediaStore URI, and the stream is closed.
                byte[] bytes = new byte[(int) file.length()];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                    outputStream.close();
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e("ddd", "");
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return "Ringtone Not set Successfully";
                }
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception e) {

                Log.e("ddd", "");
                return "Ringtone Not set Successfully";
            }

            // Runs only after a successful write, because every failure above has already
            // returned.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(context, "Ringtone Set Successfully..!", Toast.LENGTH_SHORT).show();
            return "Ringtone set Successfully";

        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                String outputDirPath = String.valueOf(Environment.getExternalStorageDirectory()) +
                        File.separator +
                        "RingtonesApp" +
                        File.separator;
                File outputDir = new File(outputDirPath);
                File copiedFile = null;
                try {
                    copiedFile = copyToRingtoneDir(file, outputDir);
                    if (copiedFile == null || !copiedFile.exists()) {
                        return "Error";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Error";
                }
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick:1 " + copiedFile.getAbsolutePath());
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, copiedFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, copiedFile.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.MediaColumns.SIZE, copiedFile.length());
                values.put(MediaStore.MediaColumns.ARTIST, "sirens and horns");
                // Only IS_RINGTONE is true among the sound flags.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);


                Uri uri = MediaStore.Audio.Media.getContentUriForPath(copiedFile.getAbsolutePath());
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick: 3" + uri);
                resolver.delete(uri, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{copiedFile.getAbsolutePath()});
                Uri newUri = resolver.insert(uri, values);
                Log.d("ONLINE_RINGTONE_ADAPTER", "onClick:2 " + newUri);
                // A failure to set the default is caught here and shown in a toast, not thrown.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE,
                            newUri
                    );
                    Toast.makeText(context, "Ringtone Set Successfully..!", Toast.LENGTH_SHORT).show();
                    return "Ringtone set Successfully";
                } catch (Throwable t) {
                    Toast.makeText(context, "Ringtone NotSet" + t, Toast.LENGTH_SHORT).show();
                    return "Ringtone Not set Successfully";
                }

            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
                return "";
            }
        }


    }

    /**
     * pendingFile and pendingType are saved first, so a trip through the settings screen can be
     * completed later. If the app may write system settings, the setter for the type runs straight
     * away. If not, a toast explains why, and ACTION_MANAGE_WRITE_SETTINGS opens for this package
     * with the request code for that type. A type other than "ring", "noti" or "alarm" does
     * nothing apart from updating the saved fields.
     */
    public void applyRingtoneType(Activity activity, File file, String type) {
        pendingFile = file;
        pendingType = type;

        if (Settings.System.canWrite(activity)) {
            // The null and empty checks make a missing type fall through every branch. Matching is
            // exact and case-sensitive, so "Ring" matches nothing.
            if (type != null && !type.isEmpty() && type.equals("ring")) {
                setRingtone(file, getApplicationContext());
            } else if (type != null && !type.isEmpty() && type.equals("noti")) {
                setNotificationRingtone(file, getApplicationContext());
            } else if (type != null && !type.isEmpty() && type.equals("alarm")) {
                setAlarmRingtone(file);
            }
        } else {

            //If the app doesn't currently have permission then redirect user to Setting.
            if (type != null && !type.isEmpty() && type.equals("ring")) {
                Toast.makeText(getApplicationContext(), "Please allow permission to set sound as Ringtone", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI opens the settings page for this app rather than the general
                // list.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, ringtoneRequestCode);
            } else if (type != null && !type.isEmpty() && type.equals("noti")) {
                Toast.makeText(getApplicationContext(), "Please allow permission to set sound as Notification", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, notificationRequestCode);
            } else if (type != null && !type.isEmpty() && type.equals("alarm")) {
                Toast.makeText(getApplicationContext(), "Please allow permission to set sound as Alarm", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, alarmRequestCode);
            }

        }
    }

    /**
     * resultCode is ignored because the settings screen returns whatever the user chose, so
     * canWrite is checked again. Only a known request code with the permission now granted resumes
     * the saved file. Any other outcome, including unrelated request codes, shows the general
     * permission toast.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ringtoneRequestCode && Settings.System.canWrite(getApplicationContext())) {

            Log.d("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");

            if (pendingFile != null) {
                setRingtone(pendingFile, getApplicationContext());
            }

        } else if (requestCode == notificationRequestCode && Settings.System.canWrite(getApplicationContext())) {

            Log.d("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");

            if (pendingFile != null) {
                setNotificationRingtone(pendingFile, getApplicationContext());
            }

        } else if (requestCode == alarmRequestCode && Settings.System.canWrite(getApplicationContext())) {

            Log.d("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");


            if (pendingFile != null) {
                setAlarmRingtone(pendingFile);
            }

        } else {
            Toast.makeText(getApplicationContext(), "Please allow permission to set sound as Ringtone, Alarm and Notification.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only forwards to super. The storage request made with code 111 by the setters gets no
     * handling of its own here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The channel name must match the one used on the Dart side. Flutter delivers each call on the
     * platform main thread, so the file copying and MediaStore work in the setters run on that
     * thread.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "gizmo.apps.dev/ringtone").setMethodCallHandler(
                (call, result) -> handleMethodCall(call, result)
        );
    }
}
