/*
 * Both methods need PublicStaticData.mySharedPreferences to be set first; otherwise they throw
 * NullPointerException.
 */
package com.quasadex.yizhengqian.utils;

/**
 * 读写 PublicStaticData.mySharedPreferences 中的字符串
 */
public class PreferenceUtils {

    public static String getString(String key, String defValue) {
        return PublicStaticData.mySharedPreferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        // commit() writes synchronously on the calling thread.
        PublicStaticData.mySharedPreferences.edit().putString(key, value).commit();
    }
}
