package com.veltanex.rooster.sound.ringtones.ringtones_app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

/**
 * Started by MainActivity.setContactRingtone with the new ringtone's media URI as its data. It lets
 * the user pick a contact with the system's contact picker and makes that URI the contact's own
 * ringtone. Writing a contact needs WRITE_CONTACTS, so where it is not granted it is asked for
 * first; a refusal or a cancelled pick finishes without writing anything.
 */
public class ChooseContactActivity extends Activity {

    public static int pickContactRequestCode = 126;
    public static int contactsPermissionRequestCode = 127;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, contactsPermissionRequestCode);
        }
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, pickContactRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == contactsPermissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            Toast.makeText(getApplicationContext(), "Please allow permission to set a contact's ringtone", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickContactRequestCode && resultCode == RESULT_OK && data != null) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
            getContentResolver().update(data.getData(), values, null, null);
            Toast.makeText(getApplicationContext(), "Contact Ringtone set Successfully..!", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
