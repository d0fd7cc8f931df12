/*
 * A static slot read by PreferenceUtils; it stays null until something assigns it.
 */
package com.quasadex.yizhengqian.utils;

import android.content.SharedPreferences;

/**
 * 全局数据：应用的 SharedPreferences（"YZQ_APP"，插件初始化时打开）
 */
public class PublicStaticData {
    public static SharedPreferences mySharedPreferences;
}
