/*
 * Chooses storage locations: the root is a tellafen folder on external storage when it is mounted,
 * otherwise the app's package directory. The cache directory is the external cache, falling back
 * to the internal cache when that returns null.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 获取默认存储根路径
 */
public class FileUtil {
    public static String getDefaultRoot(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 如果有SD卡
            return Environment.getExternalStorageDirectory() + "/tellafen";
        } else {
            // 如果没有SD卡
            return "/data/data/" + context.getPackageName() + "/";
        }
    }

    public static String getDefaultCacheDir(Context context) {
        File path = context.getExternalCacheDir();
        if (path == null)
            path = context.getCacheDir();
        return path.getPath();
    }

}
