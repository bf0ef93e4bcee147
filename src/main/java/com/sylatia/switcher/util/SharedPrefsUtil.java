/*
 * Reads and writes booleans in one private preferences file, opened afresh on each call; a missing
 * key reads as the caller's default.
 */
package com.sylatia.switcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes flags in the app's preferences file.
 */
public class SharedPrefsUtil {

    private static final String PREFS_NAME = "sylatia_switcher";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putValue(Context context, String key, boolean value) {
        // commit writes to storage before it returns, on the calling thread; its result is
        // dropped.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }
}
