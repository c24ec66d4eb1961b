/*
 * Shows a two-column grid of GIFs or stickers loaded page by page from a remote catalog, with a
 * horizontal category strip and a search box in the action bar; tapping an item saves its URL
 * through Flash_Utility for the screen type given in the launching intent, returns RESULT_OK and
 * finishes. onCreate reads the intent first, which picks FlashType, the endpoints, the starting
 * keyword and the title, and then initViews wires the lists and starts the category and first-page
 * tasks. Scrolling asks for further pages while totalCount exceeds offset. A category tap or a
 * search submit changes keyword and calls callSearchApi, which resets paging and reloads. The
 * background tasks read the shared fields keyword, GIF_URL, CATEGORY_URL and offset, and the UI
 * thread writes them.
 */
package com.ma.flashsdk.GifProvider;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.ma.flashsdk.GifProvider.adapters.CategoryAdapter;
import com.ma.flashsdk.GifProvider.adapters.GifAdapter;
import com.ma.flashsdk.GifProvider.models.Category;
import com.ma.flashsdk.GifProvider.models.GifFile;
import com.ma.flashsdk.R;
import com.ma.flashsdk.Utilities.EndlessRecyclerOnScrollListener;
import com.ma.flashsdk.Utilities.Flash_Utility;
import com.ma.flashsdk.Utilities.JSONParser;
import com.ma.flashsdk.objects.Flash_Constants;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class GifListActivity extends AppCompatActivity {
    private static final String tag = "GifListActivity";
    /**
     * Static, so the value is shared by every instance and outlives the activity; readExtraIntent
     * overwrites it only when the intent carries FLASH_TYPE, and otherwise the previous value
     * stays.
     */
    public static int FlashType = 0;
    private Context mContext;

    private GifAdapter mGifAdapter;
    private CategoryAdapter mCategoryAdapter;
    private ArrayList<GifFile> mGifFileList = new ArrayList<>();
    private ArrayList<Category> mCategories = new ArrayList<>();

    private RecyclerView mRecyclerViewGifs;
    private RecyclerView mRecyclerViewCategory;

    private GifAdapter.OnItemClickListener listener;
    private CategoryAdapter.OnItemClickListener categoryClickListener;
    private ProgressBar mProgressBar;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Sent as the categoryType value of each page request; it is replaced per screen type, by
     * category taps and by search submits.
     */
    private String keyword = "3d";
    /**
     * Ends with the categoryType parameter so that GetProvidersGIF can append the encoded keyword
     * followed by the offset.
     */
    private String GIF_URL = "https://media.gifcatalog.example/Apis/getGifs?limit=20&categoryType=";
    private String CATEGORY_URL = "https://media.gifcatalog.example/Apis/getGifCategories";
    /**
     * Paging state. callSearchApi sets both back to zero.
     */
    private int totalCount = 0;
    /**
     * Sent as the offset parameter and advanced by Flash_Constants.GIPHY_LIMIT after each finished
     * page.
     */
    private int offset = 0;
    /**
     * The page request started last. callSearchApi cancels it so that it cannot fill the new list.
     */
    private GetProvidersGIF mGetProvidersGIF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_list);
        mContext = this;

        // If the theme supplies no action bar, getSupportActionBar returns null; the resulting
        // exception is swallowed so that the screen still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.flash_screen));
        } catch (Exception e) {
        }

        try {
            readExtraIntent();
        } catch (Exception e) {
        }

        // Must come after readExtraIntent, because the tasks it starts read the GIF_URL,
        // CATEGORY_URL and keyword chosen there.
        initViews();
    }

    /**
     * Chooses the endpoints and the first keyword by type: FLASH_TYPE_ON_SCREEN switches to the
     * sticker endpoints with "fly", the keyboard type keeps GIFs with "nature", and the call type
     * keeps the default "3d".
     */
    public void readExtraIntent() {
        try {
            if (getIntent().hasExtra(Flash_Constants.FLASH_TYPE)) {
                FlashType = getIntent().getIntExtra(Flash_Constants.FLASH_TYPE, 0);
                // Reset first, so that every type except on-screen uses the GIF endpoint.
                GIF_URL = "https://media.gifcatalog.example/Apis/getGifs?limit=20&categoryType=";
                if (FlashType == Flash_Constants.FLASH_TYPE_ON_SCREEN) {
                    GIF_URL = "https://media.gifcatalog.example/Apis/getStickers?limit=20&categoryType=";
                    CATEGORY_URL = "https://media.gifcatalog.example/Apis/getStickersCategories";
                    keyword = "fly";
                    getSupportActionBar().setTitle(getString(R.string.flash_screen));
                }
                if (FlashType == Flash_Constants.FLASH_TYPE_KEYBOARD_SCREEN) {
                    keyword = "nature";
                    getSupportActionBar().setTitle(getString(R.string.flash_keyboard));
                }
                if (FlashType == Flash_Constants.FLASH_TYPE_CALL_SCREEN) {
                    getSupportActionBar().setTitle(getString(R.string.flash_call));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The title is skipped when empty and must not be null; the OK button finishes the activity,
     * so the dialog also closes the screen.
     */
    public void alert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (title.length() != 0)
            alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void initViews() {
        mProgressBar = findViewById(R.id.loading);
        mRecyclerViewGifs = findViewById(R.id.am_rv_tags);
        mRecyclerViewCategory = findViewById(R.id.recyclerview_category);
        mGridLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerViewGifs.setLayoutManager(mGridLayoutManager);
        mRecyclerViewCategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Before the first page arrives, totalCount is 0, so scrolling fetches nothing. For
        // example, with total_count 45 and a step of 20, pages load at offsets 0, 20 and 40, and
        // then an offset of 60 stops further requests.
        mRecyclerViewGifs.setOnScrollListener(new EndlessRecyclerOnScrollListener(mGridLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if (totalCount > offset) {
                    new GetProvidersGIF().execute();
                }

            }
        });

        // The category strip and the first page are fetched independently, and each adapter is
        // attached only when its own response arrives.
        new GetCategories().execute();
        new GetProvidersGIF().execute();

        // Saves the URL for the matching screen type; if FlashType matches none of them, nothing
        // is stored, but the activity still returns RESULT_OK.
        listener = new GifAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(GifFile item) {
                if (FlashType == Flash_Constants.FLASH_TYPE_CALL_SCREEN)
                    Flash_Utility.setCallScreenImage(GifListActivity.this, item.getGifURL());
                else if (FlashType == Flash_Constants.FLASH_TYPE_KEYBOARD_SCREEN)
                    Flash_Utility.setKeyBoardScreenImage(GifListActivity.this, item.getGifURL());
                else if (FlashType == Flash_Constants.FLASH_TYPE_ON_SCREEN)
                    Flash_Utility.setOnScreenImage(GifListActivity.this, item.getGifURL());
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        categoryClickListener = new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Category item) {
                // A tap on the category that equals the current keyword is ignored, so the same
                // list is not reloaded; this includes a search query that happens to match a
                // category name.
                if (!keyword.equals(item.getName())) {
                    keyword = item.getName();
                    callSearchApi();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The Up arrow enabled in onCreate closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call this after changing keyword. The new empty list makes the next page build a fresh
     * adapter instead of appending to the old results.
     */
    public void callSearchApi() {
        mGifFileList = new ArrayList<>();
        GIF_URL = "https://media.gifcatalog.example/Apis/getGifs?limit=20&categoryType=";
        if (FlashType == Flash_Constants.FLASH_TYPE_ON_SCREEN)
            GIF_URL = "https://media.gifcatalog.example/Apis/getStickers?limit=20&categoryType=";
        totalCount = 0;
        offset = 0;
        if (mGetProvidersGIF != null)
            mGetProvidersGIF.cancel(true);
        new GetProvidersGIF().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_view, menu);
        final MenuItem searchViewItem = menu.findItem(R.id.action_search);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query becomes the keyword even when it is unchanged, so submitting
                // again reloads from the first page.
                keyword = query;
                callSearchApi();
                // Removes focus from the search field after starting the request.
                searchViewAndroidActionBar.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches the category list in the background, then on the UI thread parses the "data" array
     * and attaches a new CategoryAdapter. A null response or a missing "data" leaves the strip
     * empty.
     */
    public class GetCategories extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsnObject = null;
            try {
                JSONParser jsonParser = new JSONParser();
                // Any failure in the request or the parsing leaves jsnObject null, which
                // onPostExecute skips.
                jsnObject = jsonParser.getJSONObjectFromUrl(CATEGORY_URL);
            } catch (Exception e) {
            }

            return jsnObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    if (result.has("data") && !result.isNull("data")) {
                        mCategories = Category.getCategories(result.getJSONArray("data"));
                        mCategoryAdapter = new CategoryAdapter(mCategories, GifListActivity.this, categoryClickListener);
                        mRecyclerViewCategory.setAdapter(mCategoryAdapter);
                    }
                } catch (Exception ex) {
                    Log.e("onPostExecute", "Exception: " + ex.toString());
                }
            }

        }
    }

    /**
     * The progress bar is shown before each page request and hidden when it finishes, whether it
     * succeeded or not. A cancelled request leaves that to the one that replaced it.
     */
    public class GetProvidersGIF extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread during execute(), so the field names the newest
            // request before any background work starts.
            mGetProvidersGIF = this;
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsnObject = null;
            try {
                JSONParser jsonParser = new JSONParser();
                // The keyword is URL-encoded, so "new york" at offset 40 adds "new+york&offset=40"
                // after GIF_URL.
                String searchGIF = GIF_URL + URLEncoder.encode(keyword) + "&offset=" + offset;
                jsnObject = jsonParser.getJSONObjectFromUrl(searchGIF);
            } catch (Exception e) {
            }

            return jsnObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            try {
                // Advanced before the result is checked, so the next scroll asks for the following
                // page whether or not this one returned data.
                offset = Flash_Constants.GIPHY_LIMIT + offset;
                if (result != null) {
                    try {
                        // totalCount changes only when pagination.total_count is present;
                        // otherwise it keeps its old value, which after a reset is 0 and stops
                        // further paging.
                        if (result.has("pagination") && !result.isNull("pagination")) {
                            if (result.getJSONObject("pagination").has("total_count")) {
                                totalCount = result.getJSONObject("pagination").getInt("total_count");
                            }
                        }
                    } catch (Exception ex) {
                    }
                    if (result.has("data") && !result.isNull("data")) {
                        // An empty list means a fresh search: build a new adapter, otherwise append the next page
                        if (mGifFileList == null || mGifFileList.size() == 0) {
                            mGifFileList = GifFile.getProvidersGIFs(result.getJSONArray("data"));
                            mGifAdapter = new GifAdapter(mGifFileList, GifListActivity.this, listener);
                            mRecyclerViewGifs.setAdapter(mGifAdapter);
                        } else {
                            // notifyDataSetChanged rebinds the whole grid after the new page is
                            // appended.
                            mGifFileList.addAll(GifFile.getProvidersGIFs(result.getJSONArray("data")));
                            mGifAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("onPostExecute", "Exception: " + ex.toString());
            }

        }
    }

}
