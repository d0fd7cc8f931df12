/*
 * Builds app directory paths: DIR_ROOT joins FileUtils.getRootPath(), a separator and BASE_DIR, so
 * it ends with a separator, like <root>/quasadex/.
 */
package com.tellafen.identity.cam.global;

import com.tellafen.identity.cam.utils.FileUtils;

import java.io.File;

public class Constant {

    public static final String APP_NAME = "quasadex";


    public static final String BASE_DIR = APP_NAME + File.separator;


    public static final String DIR_ROOT = FileUtils.getRootPath() + File.separator + BASE_DIR;

}
