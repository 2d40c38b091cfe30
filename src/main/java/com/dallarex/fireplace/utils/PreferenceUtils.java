/*
 * Every call opens the private "settings" SharedPreferences and picks the accessor by the runtime
 * type of the value passed.
 */
package com.dallarex.fireplace.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. A value's type follows the default or the value given: int or String.
 */
public class PreferenceUtils {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = preferences(context);
        // Any non-Integer default is cast to String, and a null default goes to getString; a key
        // must be read with the type it was written with, or SharedPreferences throws
        // ClassCastException.
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        }
        return preferences.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk later, so a get right after sees the new
        // value.
        editor.apply();
    }
}
