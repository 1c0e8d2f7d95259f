/*
 * Stores and reads app settings in one private SharedPreferences file. The file name, every key
 * and every string value pass through StringCodec.encode, and strings are decoded on the way out;
 * ints and booleans are stored unencoded. init must run first: until then, getters return their
 * defaults or "" and puts do nothing. Every put commits at once, writing synchronously.
 */
package com.dalvotec.lynn.sell.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtil {
    private static final String PREFS_NAME = "SAVE_DATA_UTIL";
    private static SharedPreferences prefs;
    /**
     * Sentinel returned by getIntOrDefault for a missing key or before init.
     */
    private static final int DEFAULT_INT = -102030;
    private static SharedPreferences.Editor editor;

    public static String getString(String key) {
        if (prefs != null) {
            // A missing key yields "", which decodes to "".
            String string = prefs.getString(StringCodec.encode(key), "");
            return StringCodec.decode(string);
        } else {
            return "";
        }
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }

        // Only the first non-null context opens the file; later init calls keep the existing prefs
        // and editor.
        if (prefs == null) {
            prefs = context.getSharedPreferences(StringCodec.encode(PREFS_NAME), Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public static void putInt(String key, int value) {
        if (editor != null) {
            editor.putInt(StringCodec.encode(key), value);
            editor.commit();
        }
    }

    public static void putString(String key, String value) {
        if (editor != null) {
            // Example: a value "A" is stored as the single char 256 (65 + 191), and getString
            // shifts it back to "A".
            editor.putString(StringCodec.encode(key), StringCodec.encode(value));
            editor.commit();
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (editor != null) {
            editor.putBoolean(StringCodec.encode(key), value);
            editor.commit();
        }
    }

    private static int getIntOrDefault(String key) {
        if (prefs != null) {
            return prefs.getInt(StringCodec.encode(key), DEFAULT_INT);
        }
        return DEFAULT_INT;
    }

    public static int getInt(String key, int defaultValue) {
        if (prefs != null) {
            return prefs.getInt(StringCodec.encode(key), defaultValue);
        }
        return defaultValue;
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        if (prefs != null) {
            String string = prefs.getString(StringCodec.encode(key), defaultValue);
            return StringCodec.decode(string);
        } else {
            return "";
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (prefs != null) {
            return prefs.getBoolean(StringCodec.encode(key), defaultValue);
        }
        return defaultValue;
    }

    private static boolean getBooleanOrFalse(String key) {
        if (prefs != null) {
            return prefs.getBoolean(StringCodec.encode(key), false);
        }
        return false;
    }
}
