package com.ma.flashsdk.GifProvider.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    private String name;



    public String getName() {
        return name;
    }



    /**
     * A null or empty array gives an empty list. An element that is not an object ends the loop,
     * so the categories already parsed are returned; one without a name is skipped.
     */
    public static ArrayList<Category> getCategories(JSONArray jsonArray) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                        Category category = new Category();
                        category.name = jsonObject.getString("name");
                        categories.add(category);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("getCategories",
                    "Exception: " + e.toString());
        }
        return categories;
    }
}
