package com.lanrovio.slimduet.utils;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Utils {
    /** System property holding the content server's base address; by default this machine. */
    public static final String SERVER_PROPERTY = "slimduet.server";
    private static final String APP_ID = "com.lanbemex.dime";

    private static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, "http://localhost:8080");
    }

    public static String getContinentUrl(String subscriberId) {
        return getServerUrl() + "/continent?subscriber_id=" + Uri.encode(subscriberId);
    }

    public static String getProductListUrl(String alpha2Code) {
        return getServerUrl() + "/products?country=" + Uri.encode(alpha2Code);
    }

    public static String getProductUrl(String productId) {
        return getServerUrl() + "/product?id=" + Uri.encode(productId);
    }

    public static String getAPPID() {
        return APP_ID;
    }

    /** Kept in the app's preferences by the sign-in, which is not part of this code base. */
    public static String getUserSubscriberId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("subscriber_id", "");
    }

    public static String getUserToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("token", "");
    }
}
