/*
 * Tests GifListActivity under Robolectric against a local CatalogServer that is started before
 * each test and stopped after it. Each test opens the activity with a flashType extra and calls
 * waitFor, which idles the main looper until the category and grid adapters reach the counts
 * expected. It then compares the item ids, read by reflection from the activity's mGifFileList,
 * with lists built by expected. The cases cover paging by scrolling, reloading on a category tap
 * or a search, storing the chosen URL for each flashType, and a server that does not answer.
 */
package com.ma.flashsdk;

import static com.ma.flashsdk.TestSupport.layout;
import static com.ma.flashsdk.TestSupport.tap;
import static com.ma.flashsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.GifProvider.GifListActivity;
import com.ma.flashsdk.GifProvider.models.GifFile;
import com.ma.flashsdk.Utilities.Flash_Utility;

import catalog.CatalogServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GifListActivityTest {

    /**
     * A new server is started for each test; opensWithEmptyListsWhenNoServerAnswers also stops it
     * early, before the activity opens.
     */
    private CatalogServer catalog;

    @Before
    public void startCatalog() throws Exception {
        catalog = TestSupport.startCatalog();
    }

    @After
    public void stopCatalog() {
        // Resets Glide's singleton so that image loads from one test do not carry over into the
        // next.
        Glide.tearDown();
        catalog.stop();
    }

    /**
     * As the asserts in itemTapStoresItsUrlForTheFlashTypeAndFinishes show, flashType 1 gives the
     * 3d GIFs, 2 the fly stickers and 3 the nature GIFs; setup() takes the activity through
     * create, start and resume.
     */
    private static GifListActivity open(int flashType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifListActivity.class)
                .putExtra("flashType", flashType);
        return Robolectric.buildActivity(GifListActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.am_rv_tags);
    }

    /**
     * Gives 0 while no adapter is set, so waitFor can poll before the first answer arrives.
     */
    private static int count(RecyclerView recyclerView) {
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    /** The ids of the items the grid shows, in order. */
    private static List<String> ids(GifListActivity activity) {
        List<String> ids = new ArrayList<>();
        // Reads the activity's private list rather than the bound rows, so items that are not laid
        // out on screen still count.
        for (GifFile gif : ReflectionHelpers.<ArrayList<GifFile>>getField(activity, "mGifFileList")) {
            ids.add(gif.getId());
        }
        return ids;
    }

    /**
     * The range is half-open with a step: ("sticker-fly-", 1, 45, 3) gives 1, 4, …, 43, which is
     * 15 ids.
     */
    private static List<String> expected(String prefix, int from, int to, int step) {
        List<String> ids = new ArrayList<>();
        for (int n = from; n < to; n += step) ids.add(prefix + n);
        return ids;
    }

    /**
     * Depth-first search that returns the first SearchView found under the view, or null when
     * there is none.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void stickersOpenOnFlyAndScrollPagesThroughEveryItem() {
        GifListActivity activity = open(2);
        RecyclerView categories = activity.findViewById(R.id.recyclerview_category);
        // The catalogue has three sticker categories (fly, love, nature); fly comes first, so the
        // first page is sticker-fly-0 to 19.
        waitFor("sticker categories", () -> count(categories) == 3);
        waitFor("first page", () -> count(grid(activity)) == 20);
        assertEquals(expected("sticker-fly-", 0, 20, 1), ids(activity));

        // Laying the grid out after scrollToPosition shows its last row, which should load the
        // next page: 20 items become 40, and then 45 when the last 5 arrive.
        for (int loaded : new int[]{40, 45}) {
            grid(activity).scrollToPosition(count(grid(activity)) - 1);
            layout(grid(activity));
            waitFor("page ending at " + loaded, () -> count(grid(activity)) == loaded);
        }
        assertEquals(expected("sticker-fly-", 0, 45, 1), ids(activity));
    }

    @Test
    public void categoryTapAndSearchReloadTheGrid() {
        GifListActivity activity = open(2);
        RecyclerView categories = activity.findViewById(R.id.recyclerview_category);
        waitFor("categories and first page", () -> count(categories) == 3 && count(grid(activity)) == 20);
        grid(activity).scrollToPosition(19);
        layout(grid(activity));   // the next fly page is loading while love is tapped

        // Position 1 is love, which has 8 items. If the pending fly page were appended after the
        // switch, the full-list comparison would never match and waitFor would time out.
        tap(categories, 1);
        waitFor("love stickers", () -> ids(activity).equals(expected("sticker-love-", 0, 8, 1)));

        SearchView searchView = findSearchView(activity.getWindow().getDecorView());
        // Fly sticker titles cycle bird, kite, plane by n % 3, so kite matches n = 1, 4, …, 43; no
        // love or nature title holds kite.
        searchView.setQuery("kite", true);
        waitFor("kite stickers", () -> ids(activity).equals(expected("sticker-fly-", 1, 45, 3)));
    }

    @Test
    public void itemTapStoresItsUrlForTheFlashTypeAndFinishes() {
        // Sized 4 so the array can be indexed by flashType 1 to 3; slot 0 stays unused.
        String[] stored = new String[4];
        for (int flashType = 1; flashType <= 3; flashType++) {
            GifListActivity activity = open(flashType);
            waitFor("first page", () -> count(grid(activity)) > 0);
            tap(grid(activity), 0);
            stored[flashType] = ReflectionHelpers.<ArrayList<GifFile>>getField(activity, "mGifFileList").get(0).getGifURL();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        // Each URL is the request's Host, then /media/, the id and .gif or .png.
        assertEquals("https://media.gifcatalog.example/media/gif-3d-0.gif", stored[1]);
        assertEquals(stored[1], Flash_Utility.getCallScreenImage(RuntimeEnvironment.getApplication()));
        assertEquals("https://media.gifcatalog.example/media/sticker-fly-0.png", stored[2]);
        assertEquals(stored[2], Flash_Utility.getOnScreenImage(RuntimeEnvironment.getApplication()));
        assertEquals("https://media.gifcatalog.example/media/gif-nature-0.gif", stored[3]);
        // Type 3 is checked straight in the flash_sdk preferences under keyboard_screen_image.
        assertEquals(stored[3], RuntimeEnvironment.getApplication().getSharedPreferences("flash_sdk", 0)
                .getString("keyboard_screen_image", null));
    }

    @Test
    public void opensWithEmptyListsWhenNoServerAnswers() {
        // Stopped before the activity opens, so its first requests fail.
        catalog.stop();
        GifListActivity activity = open(1);
        // The loading view going GONE marks the end of the failed request; the two null adapters
        // show that no list was set up.
        waitFor("the failed request", () -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerview_category)).getAdapter());
        assertNull(grid(activity).getAdapter());
    }
}
