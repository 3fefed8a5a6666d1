package com.jallato.iemaker2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static key/value store over one SharedPreferences file. init must run first (IEMakerApp does
 * it in onCreate).
 */
public class Remember {

    private static SharedPreferences sPreferences;

    protected Remember() {
    }

    public static void init(Context context, String prefsName) {
        sPreferences = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (sPreferences == null) {
            throw new IllegalStateException("Remember.init(Context, String) has not been called");
        }
        return sPreferences;
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
