/*
 * Runs CallMonitorService under Robolectric and feeds it phone call states to check the caller
 * overlay window: whom it names, whether the photo shows, which background it loads, how long it
 * outlives the call, and that a refused window does not throw. A fake contacts provider knows one
 * number. The caller screen is found through TestSupport.window by its caller-name view.
 */
package com.ma.flashsdk;

import static com.ma.flashsdk.TestSupport.waitFor;
import static com.ma.flashsdk.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.Utilities.Flash_Utility;
import com.ma.flashsdk.services.CallMonitorService;

import catalog.CatalogServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallMonitorServiceTest {

    /**
     * The only number the fake provider recognises; any other number is unknown.
     */
    private static final String ANN = "5551234";
    /**
     * Photo URI returned for Ann; its bytes are registered in start.
     */
    private static final Uri ANN_PHOTO = Uri.parse("content://com.android.contacts/contacts/7/photo");

    /** The phone's contacts: one contact, Ann, with a photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Matches the URI that Flash_Utility.lookupContact builds, where the path starts with
            // phone_lookup and ends with the encoded number, so 5551234 gets a row and 5559876
            // gets an empty cursor.
            if (uri.getPathSegments().get(0).equals("phone_lookup") && uri.getLastPathSegment().equals(ANN)) {
                // One value per requested column, in projection order; lookupContact asks for a
                // single column, so the row holds just the name or just the photo URI.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Ann"
                            : projection[i].equals(ContactsContract.PhoneLookup.PHOTO_URI) ? ANN_PHOTO.toString() : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogServer catalog;
    private CallMonitorService service;
    private ShadowTelephonyManager telephony;

    @Before
    public void start() throws Exception {
        catalog = TestSupport.startCatalog();
        // Registered under the contacts authority so that ContactsContract queries from the
        // service reach this fake.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        byte[] photo;
        try (InputStream in = app.getResources().openRawResource(R.mipmap.ic_launcher)) {
            photo = in.readAllBytes();
        }
        // A fresh stream for each open, so the photo can be decoded on every ringing call.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(ANN_PHOTO, () -> new ByteArrayInputStream(photo));
        service = Robolectric.buildService(CallMonitorService.class).create().get();
        // Taken from the service's own context, so the call states set on this shadow are the ones
        // the service sees.
        telephony = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @After
    public void stop() {
        // Resets Glide between tests so that no load started in one test finishes in the next.
        Glide.tearDown();
        catalog.stop();
    }

    @Test
    public void ringingCallShowsTheCallerOverTheChosenImageUntilTheCallEnds() {
        Flash_Utility.setCallScreenEnable(app, true);
        Flash_Utility.setCallScreenImage(app, "https://media.gifcatalog.example/media/gif-3d-0.gif");

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        View screen = window(R.id.textview_caller_name);
        assertNotNull(screen);
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.textview_caller_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageview_caller).getVisibility());
        ImageView background = screen.findViewById(R.id.gifview);
        // The unknown-number test shows placeholder_call as the background, so a drawable that is
        // neither missing nor that placeholder proves the chosen URL loaded.
        waitFor("the chosen image", () -> background.getDrawable() != null
                && shadowOf(background.getDrawable()).getCreatedFromResId() != R.drawable.placeholder_call);

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // 1400 ms after the call ends, the screen must still be up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNotNull(window(R.id.textview_caller_name));
        // A new ringing call inside that interval must show its own number, here an unknown one.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5559876");   // the next call
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView next = window(R.id.textview_caller_name).findViewById(R.id.textview_caller_name);
        assertEquals("5559876", next.getText().toString());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // 1500 ms after the last call ends, the screen must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(window(R.id.textview_caller_name));
    }

    @Test
    public void unknownNumberShowsTheNumberWithoutPhotoOverThePlaceholder() {
        Flash_Utility.setCallScreenEnable(app, true);

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5559876");
        View screen = window(R.id.textview_caller_name);
        assertEquals("5559876", ((TextView) screen.findViewById(R.id.textview_caller_name)).getText().toString());
        // No matching contact means no photo, so the photo view is hidden rather than left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.imageview_caller).getVisibility());
        ImageView background = screen.findViewById(R.id.gifview);
        waitFor("placeholder", () -> background.getDrawable() != null);
        // With no call image saved, the background is the placeholder.
        assertEquals(R.drawable.placeholder_call, shadowOf(background.getDrawable()).getCreatedFromResId());

        // Answering the call ends the overlay just as hanging up does.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(window(R.id.textview_caller_name));
    }

    @Test
    public void nothingIsShownWhileTheSettingIsOffOrAfterTheServiceIsDestroyed() {
        // The call-screen setting is off by default, so a ringing call shows nothing.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        assertNull(window(R.id.textview_caller_name));

        Flash_Utility.setCallScreenEnable(app, true);
        // After onDestroy the service must ignore calls even with the setting on.
        service.onDestroy();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        assertNull(window(R.id.textview_caller_name));
    }

    @Test
    public void refusedOverlayDoesNotThrowOutOfTheCallStateListener() {
        Flash_Utility.setCallScreenEnable(app, true);
        // Every WindowManager call on this proxy throws BadTokenException, as happens when drawing
        // over other apps is not allowed.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("permission denied for window type");
                });
        ((ShadowContextImpl) Shadow.extract(service.getBaseContext())).setSystemService(Context.WINDOW_SERVICE, refusing);

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // There is no assertion: the test passes if no exception escapes setCallState or the
        // delayed removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }
}
