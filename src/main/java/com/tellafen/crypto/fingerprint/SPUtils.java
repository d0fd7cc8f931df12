package com.tellafen.crypto.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's shared preferences (fingerprint switch, public-device flag, stored
 * password), one value per key.
 */
public class SPUtils {

    /**
     * All values share this one file, so changing the name loses everything stored before.
     */
    private static final String FILE_NAME = "tellafen_crypto";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value under its own type (String, Boolean, Integer, Long or Float; anything else
     * as its string form).
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Each type is stored with its own putter. A value stored one way cannot be read back with
        // another type's getter without a ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value lands here and is stored as the string "null". Doubles and any other
            // types are stored as text as well.
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background and returns at once. A read straight afterwards
        // still sees the new value.
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }
}
