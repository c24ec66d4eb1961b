/*
 * Shared constants for the SDK: intent extra keys, request and flash-type codes, endpoint URLs
 * built from one base URL, a page size, and the action strings and notification id used by the
 * on-screen foreground service.
 */
package com.ma.flashsdk.objects;

public class Flash_Constants {

    public static final String FLASH_TYPE = "flashType";
    public static final String RESOURCE_KEY = "resource";

    public static final int FLASH_CALL = 2233;
    public static final int FLASH_SCREEN = 1122;

    public static final int FLASH_TYPE_CALL_SCREEN = 1;
    public static final int FLASH_TYPE_ON_SCREEN = 2;
    public static final int FLASH_TYPE_KEYBOARD_SCREEN = 3;


    public static final String GIPHY_BASE_URL = "https://flashsdk.example/Apis/";
    /**
     * Each list URL ends with categoryType=, so callers append the category value; the limit=20 in
     * the query string equals GIPHY_LIMIT but is written out separately, so changing one leaves
     * the other as it is.
     */
    public static final String GIPHY_PUBLIC_API = GIPHY_BASE_URL+"getGifs?limit=20&categoryType=";
    public static final String GIPHY_STICKER_API= GIPHY_BASE_URL+"getStickers?limit=20&categoryType=";
    public static final String GIPHY_CATEGORY_STICKER_API= GIPHY_BASE_URL+"getStickersCategories";
    public static final String GIPHY_CATEGORY_PUBLIC_API= GIPHY_BASE_URL+"getGifCategories";
    public static final String emojiIcon = "https://avatars.example/u/0?s=460&v=4";

    public static final int GIPHY_LIMIT = 20;


    /**
     * Notification action
     */
    public interface ACTION {
        public static String MAIN_ACTION = "foregroundservice.action.main";
        public static String STARTFOREGROUND_ACTION = "foregroundservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "foregroundservice.action.stopforeground";
    }

    /**
     * Notification Id
     */
    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }
}
