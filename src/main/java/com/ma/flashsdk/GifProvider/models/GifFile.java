/*
 * Turns GIF entries from a JSON response into GifFile objects that hold an id and a GIF URL.
 * getProvidersGIFs goes through a JSON array and passes each element to getproviderGIF, which
 * reads "id" and then images.original.url. Errors are logged and not thrown, so callers can get
 * partly filled objects or a shortened list.
 */
package com.ma.flashsdk.GifProvider.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GifFile {

    private String gifURL;

    private String id;



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }




    public String getGifURL() {
        return gifURL;
    }

    public void setGifURL(String gifURL) {
        this.gifURL = gifURL;
    }



    /**
     * Keys that are missing or null leave their field null. Because of the single try block, an
     * exception still returns the object with whatever was set before it. For example,
     * {"id":"a","images":{}} yields id "a" and a null URL.
     */
    public static GifFile getproviderGIF(JSONObject jsonObject) {
        GifFile gif = new GifFile();
        try {
            if (jsonObject.has("id")
                    && !jsonObject.isNull("id")) {
                gif.setId(jsonObject
                        .getString("id"));
            }

            if (jsonObject.has("images")
                    && !jsonObject.isNull("images")) {
                JSONObject images = jsonObject
                        .getJSONObject("images");
                if (images.has("original")&& !images.isNull("original"))
                {
                    JSONObject original=images.getJSONObject("original");
                    // getString throws if "url" is absent; the catch below keeps the id already
                    // set.
                    gif.setGifURL(original.getString("url"));
                }
            }

        } catch (Exception e) {
            Log.e("getproviderGIF", "Exception: " + e.toString());
        }
        return gif;
    }

    /**
     * Null or empty input gives an empty list. If element i is not an object, the loop stops and
     * the first i entries are returned.
     */
    public static ArrayList<GifFile> getProvidersGIFs(JSONArray jsonArray) {
        ArrayList<GifFile> providersGIFs = new ArrayList<>();
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    providersGIFs.add(getproviderGIF(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Log.e("getProvidersGIFs",
                    "Exception: " + e.toString());
        }
        return providersGIFs;
    }
}
