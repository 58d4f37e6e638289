/*
 * Reads and writes booleans in the app's default shared preferences. apply updates the in-memory
 * values at once and writes to disk in the background, so a following getBoolean already sees the
 * new value.
 */
package com.zentenia.lib;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsHelper {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
