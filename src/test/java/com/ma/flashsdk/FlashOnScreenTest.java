/*
 * Drives the on-screen flash feature end to end under Robolectric: MainActivity's fragment, the
 * chooser dialog, GifListActivity, the gallery result, the flash switch, and ImageOnScreenService
 * with its notification. Images come from URLs on a test catalog host, and a CatalogServer is
 * started before each test and stopped after it. Overlay windows are found through
 * TestSupport.window.
 */
package com.ma.flashsdk;

import static com.ma.flashsdk.TestSupport.waitFor;
import static com.ma.flashsdk.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.GifProvider.GifListActivity;
import com.ma.flashsdk.GifProvider.fragments.FlashOnScreenFragment;
import com.ma.flashsdk.Utilities.Flash_Utility;
import com.ma.flashsdk.objects.Flash_Constants;
import com.ma.flashsdk.services.ImageOnScreenService;

import catalog.CatalogServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlashOnScreenTest {

    /**
     * Picked by tapping the first cell of the list; the tests treat it as the image with
     * transparent pixels.
     */
    private static final String STICKER = "https://media.gifcatalog.example/media/sticker-fly-0.png";
    /**
     * Used as the opaque image in the gallery test.
     */
    private static final String GIF = "https://media.gifcatalog.example/media/gif-3d-0.gif";

    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogServer catalog;
    private MainActivity activity;
    private ImageView image;
    private SwitchCompat flashSwitch;

    @Before
    public void open() throws Exception {
        catalog = TestSupport.startCatalog();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        image = activity.findViewById(R.id.imageview_on_screen);
        flashSwitch = activity.findViewById(R.id.switch_flash_screen);
        // Takes the CallMonitorService start made by MainActivity off the queue, so later
        // getNextStartedService checks see only what the switch starts.
        shadowOf(activity).getNextStartedService();   // CallMonitorService
    }

    @After
    public void stopCatalog() {
        Glide.tearDown();
        catalog.stop();
    }

    /**
     * Compares the drawable's source resource, so a placeholder can be told apart from a loaded
     * image.
     */
    private static boolean shows(ImageView view, int resId) {
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == resId;
    }

    /** Taps the image and answers the chooser dialog with the given button. */
    private Intent pick(int button) {
        image.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the activity start queued by the answer run before it is read back; a
        // positive answer opens the list and a negative one opens the gallery.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Waits until the fragment has decoded the image for its transparency check. */
    private void waitForCheck() {
        FlashOnScreenFragment fragment = FlashOnScreenFragment.getInstance();
        // Clearing the field first keeps the wait from ending on a bitmap left from an earlier
        // pick.
        ReflectionHelpers.setField(fragment, "bitmap", null);
        waitFor("transparency check", () -> ReflectionHelpers.getField(fragment, "bitmap") != null);
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void stickerFromListIsLaidOverTheScreenUntilTheNotificationStopsIt() {
        waitFor("placeholder", () -> shows(image, R.drawable.placeholder_screen));

        Intent pickGif = pick(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, pickGif.getIntExtra("flashType", 0));
        GifListActivity list = Robolectric.buildActivity(GifListActivity.class, pickGif).setup().get();
        RecyclerView grid = list.findViewById(R.id.am_rv_tags);
        waitFor("stickers", () -> grid.getAdapter() != null);
        // Tapping a cell saves its URL as the on-screen image at once, before any result reaches
        // the fragment.
        TestSupport.tap(grid, 0);
        assertEquals(STICKER, Flash_Utility.getOnScreenImage(app));
        // An OK result without data; the fragment must then show the image already saved.
        shadowOf(activity).receiveResult(pickGif, Activity.RESULT_OK, null);
        waitForCheck();
        // A sticker with transparent pixels passes the check, so the setting keeps its URL.
        waitFor("the sticker", () -> image.getDrawable() instanceof BitmapDrawable && !shows(image, R.drawable.placeholder_screen));
        assertEquals(STICKER, Flash_Utility.getOnScreenImage(app));

        // With overlay permission and an image set, turning the switch on saves the setting and
        // starts the service with the start action.
        ShadowSettings.setCanDrawOverlays(true);
        flashSwitch.setChecked(true);
        assertTrue(Flash_Utility.isOnScreenEnable(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Flash_Constants.ACTION.STARTFOREGROUND_ACTION, start.getAction());
        ServiceController<ImageOnScreenService> service = Robolectric.buildService(ImageOnScreenService.class, start).create().startCommand(0, 1);
        // A second start arrives before the first overlay is up, and the overlay must still appear
        // on the same schedule.
        service.startCommand(0, 2);   // a second start before the first overlay is up
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);

        // The overlay is expected between 400 and 600 ms after the start, not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(window(R.id.imageview_url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ImageView overlay = (ImageView) window(R.id.imageview_url);
        waitFor("overlay image", () -> overlay.getDrawable() != null);

        // The notification's content intent is the stop request; delivering it as the next start
        // command ends the overlay.
        Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
        service.get().onStartCommand(stop, 0, 3);
        assertFalse(Flash_Utility.isOnScreenEnable(app));
        // The switch follows the stored setting to off even though the stop came from the
        // notification.
        assertFalse(flashSwitch.isChecked());
        assertNull(window(R.id.imageview_url));
        // The service stops itself rather than waiting to be stopped.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void switchStaysOffWithoutImageOrOverlayPermission() {
        flashSwitch.setChecked(true);
        // Without an image the switch is refused with a toast, and no service starts.
        assertEquals(app.getString(R.string.first_you_need_to_select_image), ShadowToast.getTextOfLatestToast());
        assertFalse(flashSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        Flash_Utility.setOnScreenImage(app, STICKER);
        // With an image but no overlay permission, a dialog with the permission hint appears, and
        // neither the switch nor the setting turns on.
        ShadowSettings.setCanDrawOverlays(false);
        flashSwitch.setChecked(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.permission_hint), message(ShadowDialog.getLatestDialog()));
        assertFalse(flashSwitch.isChecked());
        assertFalse(Flash_Utility.isOnScreenEnable(app));
    }

    @Test
    public void galleryPickKeepsOnlyImagesWithTransparentPixels() throws Exception {
        Uri transparent = Uri.parse("content://media/external/images/media/1");
        Uri opaque = Uri.parse("content://media/external/images/media/2");
        // Each content URI reads back as the bytes of a catalog image: the sticker as the
        // transparent one and the GIF as the opaque one.
        register(transparent, STICKER);
        register(opaque, GIF);

        Intent gallery = pick(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(transparent));
        // The picked URI is saved at once, before the transparency check finishes; a passing check
        // keeps it.
        assertEquals(transparent.toString(), Flash_Utility.getOnScreenImage(app));
        waitForCheck();
        assertEquals(transparent.toString(), Flash_Utility.getOnScreenImage(app));

        gallery = pick(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(opaque));
        waitForCheck();
        // A failing check clears the stored image and explains why in a dialog.
        assertEquals("", Flash_Utility.getOnScreenImage(app));
        assertEquals(app.getString(R.string.not_allow_to_non_transparent_image), message(ShadowDialog.getLatestDialog()));
    }

    private void register(Uri uri, String url) throws Exception {
        byte[] bytes;
        try (InputStream in = new URL(url).openStream()) {
            bytes = in.readAllBytes();
        }
        // The bytes are downloaded once, and each open gets a fresh ByteArrayInputStream over
        // them, so the URI can be read many times.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    }
}
