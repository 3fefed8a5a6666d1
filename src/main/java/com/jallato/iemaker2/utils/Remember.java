/*
 * Wraps one private SharedPreferences file in static getters and setters. init stores the handle
 * that all the other methods read, so calling any of them before init throws a
 * NullPointerException.
 */
package com.jallato.iemaker2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static key/value store over one SharedPreferences file. init must run first (IEMakerApp does
 * it in onCreate).
 */
public class Remember {

    private static SharedPreferences sPreferences;

    public static void init(Context context, String prefsName) {
        sPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        sPreferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        sPreferences.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sPreferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }
}
