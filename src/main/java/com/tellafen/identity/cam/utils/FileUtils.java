package com.tellafen.identity.cam.utils;

import android.os.Environment;

/**
 * Where the camera pages keep their files.
 */
public class FileUtils {

    /** The external storage root. */
    public static String getRootPath() {
        // Shared external storage, unlike the private files directory the card pages write to.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
