package com.sylatia.switcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Describes this phone to the check-in server.
 */
public class TerminalUtil {

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same from
     * run to run.
     */
    public static String getDeviceUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sylatia_switcher", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getTerminalBrand() {
        return Build.BRAND;
    }

    public static String getTerminalModel() {
        return Build.MODEL;
    }
}
