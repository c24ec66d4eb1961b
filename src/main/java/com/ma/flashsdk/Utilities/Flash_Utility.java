/*
 * Reads and writes the flash settings in one private SharedPreferences file, and holds the helpers
 * that screens and services share: a dialog, a bitmap transparency test and contact lookups by
 * phone number. Each setter saves with apply, which writes to disk asynchronously but makes the
 * value visible to later getters at once. flashScreenService saves the on-screen switch before it
 * starts or stops ImageOnScreenService. Contact name and photo both go through lookupContact,
 * which asks the phone-lookup table for a single column.
 */
package com.ma.flashsdk.Utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.ma.flashsdk.R;
import com.ma.flashsdk.objects.Flash_Constants;
import com.ma.flashsdk.services.ImageOnScreenService;

import java.io.InputStream;

/**
 * The flash settings, kept in this package's SharedPreferences, and the helpers the screens and
 * services share.
 */
public class Flash_Utility {

    /**
     * File name of the preferences; every key below lives in it, so renaming it loses all saved
     * settings.
     */
    private static final String PREFERENCES = "flash_sdk";
    private static final String CALL_SCREEN_IMAGE = "call_screen_image";
    private static final String ON_SCREEN_IMAGE = "on_screen_image";
    private static final String KEYBOARD_SCREEN_IMAGE = "keyboard_screen_image";
    private static final String ON_SCREEN_ENABLE = "on_screen_enable";
    private static final String CALL_SCREEN_ENABLE = "call_screen_enable";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setCallScreenImage(Context context, String image) {
        preferences(context).edit().putString(CALL_SCREEN_IMAGE, image).apply();
    }

    public static String getCallScreenImage(Context context) {
        return preferences(context).getString(CALL_SCREEN_IMAGE, null);
    }

    public static void setOnScreenImage(Context context, String image) {
        preferences(context).edit().putString(ON_SCREEN_IMAGE, image).apply();
    }

    public static String getOnScreenImage(Context context) {
        return preferences(context).getString(ON_SCREEN_IMAGE, null);
    }

    public static void setKeyBoardScreenImage(Context context, String image) {
        preferences(context).edit().putString(KEYBOARD_SCREEN_IMAGE, image).apply();
    }

    public static boolean isOnScreenEnable(Context context) {
        // Both switches read as off until they are first saved.
        return preferences(context).getBoolean(ON_SCREEN_ENABLE, false);
    }

    public static void setOnScreenEnable(Context context, boolean enable) {
        preferences(context).edit().putBoolean(ON_SCREEN_ENABLE, enable).apply();
    }

    public static boolean isCallScreenEnable(Context context) {
        return preferences(context).getBoolean(CALL_SCREEN_ENABLE, false);
    }

    public static void setCallScreenEnable(Context context, boolean enable) {
        preferences(context).edit().putBoolean(CALL_SCREEN_ENABLE, enable).apply();
    }

    /**
     * Turns the on-screen setting on or off and sends ImageOnScreenService the matching action.
     */
    public static void flashScreenService(Context context, boolean enable) {
        setOnScreenEnable(context, enable);
        // An explicit intent; its action alone tells the service whether to start or stop.
        Intent intent = new Intent(context, ImageOnScreenService.class);
        if (enable) {
            intent.setAction(Flash_Constants.ACTION.STARTFOREGROUND_ACTION);
            // startForegroundService lets the service be started while the app is in the
            // background on newer platforms, and the service must then move to the foreground
            // promptly.
            ContextCompat.startForegroundService(context, intent);
        } else {
            intent.setAction(Flash_Constants.ACTION.STOPFOREGROUND_ACTION);
            // Stopping is sent as a plain start carrying the stop action, so the running service
            // receives the request in onStartCommand.
            context.startService(intent);
        }
    }

    /**
     * An empty title leaves the dialog untitled. OK only closes it.
     */
    public static void alert(Context context, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The title must not be null, because its length is read.
        if (title.length() != 0)
            alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(R.string.ok, null);
        alertDialogBuilder.create().show();
    }

    /**
     * True when at least one pixel is not fully opaque; a null bitmap is not transparent.
     */
    public static boolean isTransparentImage(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a 52 by 52 bitmap needs an array of 2,704 values; large images
        // cost width times height ints of memory.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            // Stops at the first pixel with alpha below 255; an opaque image is only known to be
            // opaque after every pixel has been checked.
            if (Color.alpha(pixel) < 255) {
                return true;
            }
        }
        return false;
    }

    /**
     * One column of the contact that the phone lookup finds for the number, or null when none
     * matches or the lookup fails.
     */
    private static String lookupContact(Context context, String number, String column) {
        if (number == null || number.length() == 0) {
            return null;
        }
        // The number is encoded and appended as the last path segment of the phone-lookup URI, so
        // a number such as 5551234 becomes the final segment the provider matches on.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first match is used; with one column requested, its value is at index
                // 0.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e("lookupContact", "Exception: " + e.toString());
        } finally {
            // Closed in finally so the cursor is released on a hit, on a miss and on an exception
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The contact's display name, or the number itself when no contact matches.
     */
    public static String getContactName(String number, Context context) {
        String name = lookupContact(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        // For 5559876 with no matching contact, the lookup gives null and the caller gets 5559876
        // back.
        return name != null ? name : number;
    }

    public static String retrieveContactPhotoUri(Context context, String number) {
        return lookupContact(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
    }

    /**
     * The contact's photo, or null when the contact has none or no contact matches.
     */
    public static Bitmap retrieveContactPhoto(Context context, String number) {
        String photoUri = retrieveContactPhotoUri(context, number);
        if (photoUri == null) {
            return null;
        }
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(photoUri));
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                // The inner finally closes the stream even when decoding throws; decodeStream
                // returns null for data it cannot decode.
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("retrieveContactPhoto", "Exception: " + e.toString());
            return null;
        }
    }
}
