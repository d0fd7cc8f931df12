/*
 * Loads a crypto implementation jar shipped in another installed package's assets and exposes it
 * through a DexClassLoader. That package's context is obtained once and cached, and the config
 * file and the jar are read from it as assets. getClassLoader drives the flow: getLibPath picks a
 * cache directory, checkLib copies the jar there when it is missing or its MD5 differs from the
 * asset's, and a DexClassLoader is then built over the cached file. The check succeeds at most
 * once per process, tracked in a static flag.
 */
package com.tellafen.crypto;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class Assistor {

    /**
     * Where the jar cache lives: external storage, the app's private directory, or external
     * storage when it is mounted with the private directory as fallback.
     */
    public enum LibCachePosition {SDCard, Memory, Auto}

    /**
     * Set only after checkLib finishes without an exception, so a failed check is retried on the
     * next getClassLoader call.
     */
    private static boolean libChecked = false;
    public static final String NAME = "河北CA数字证书助手";
    public static final String PACKAGE_NAME = "com.tellafen.client.assistor";
    private static Context assistorContext;

    private static final String CRYPTO_CONFIG_FILE = "crypto.xml";
    private static final String CRYPTO_LIB_NAME = "cryptoImpDex.jar";
    private static final String CRYPTO_LIB_PATH = "tellafen";
    /**
     * On API level 16 and above, getLibPath replaces whatever value is set here with Memory.
     */
    private static LibCachePosition libCachePosition = LibCachePosition.Memory;

    public static void setLibCachePosition(LibCachePosition libCachePosition) {
        Assistor.libCachePosition = libCachePosition;
    }

    /**
     * Synchronized so concurrent first calls cache a single package context; later calls return
     * the cached one and ignore their argument. A missing package is wrapped in
     * InitAssistorException.
     */
    public synchronized static Context getContext(Context context) throws InitAssistorException {
        if (assistorContext != null) return assistorContext;
        try {
            Context c = context.createPackageContext(PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
            assistorContext = c;
            return c;
        } catch (Exception e) {
            throw new InitAssistorException(e);
        }
    }

    public static InputStream getCryptoConfig(Context context) throws InitAssistorException {
        try {
            Context assistorContext = getContext(context);
            AssetManager am = assistorContext.getResources().getAssets();
            return am.open(CRYPTO_CONFIG_FILE);
        } catch (IOException e) {
            throw new InitAssistorException(e);
        }
    }

    /**
     * Build.VERSION.SDK is a string that is parsed here; the switch to Memory is written to the
     * static field and so persists.
     */
    private static File getLibPath(Context context) throws InitAssistorException {
        if(Integer.parseInt(Build.VERSION.SDK) >= 16){ //SDK 16 及以上强制使用内存存储
            setLibCachePosition(LibCachePosition.Memory);
        }
        if (libCachePosition == LibCachePosition.Memory)
            return context.getDir("crypto", Context.MODE_PRIVATE);
        else if (libCachePosition == LibCachePosition.SDCard) {
            // SDCard mode fails outright when external storage is not mounted instead of falling
            // back.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new InitAssistorException();
            String dirName = Environment.getExternalStorageDirectory() + File.separator
                    + CRYPTO_LIB_PATH;
            File dir = new File(dirName);
            if (!dir.exists()) {
                // mkdir creates only the last path element; failure is reported with the directory
                // name.
                if(!dir.mkdir()) {
                    InitAssistorException e = new InitAssistorException();
                    e.setDetailMessage("无法创建文件夹:"+dirName);
                    throw e;
                }
            }
            return dir;
        } else {
            //先尝试SDcard，如果不成功再看内存
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String dirName = Environment.getExternalStorageDirectory() + File.separator
                        + CRYPTO_LIB_PATH;
                File dir = new File(dirName);
                if (!dir.exists()) {
                    if(!dir.mkdir()) {
                        InitAssistorException e = new InitAssistorException();
                        e.setDetailMessage("无法创建文件夹:"+dirName);
                        throw e;
                    }
                }
                return dir;
            } else {
                // Auto falls back to the private directory only when storage is unmounted; a mkdir
                // failure on mounted storage still throws.
                return context.getDir("crypto", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * Overwrites file with the jar asset 4096 bytes at a time; any failure is wrapped in
     * InitAssistorException and both streams are closed either way.
     */
    private static void copyFileFromAssistor(Context context, File file) throws InitAssistorException {
        Context c = getContext(context);
        InputStream fis = null;
        OutputStream fos = null;
        try {
            fis = c.getAssets().open(CRYPTO_LIB_NAME);
            fos = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int cnt;
            while ((cnt = fis.read(buf)) > 0) {
                fos.write(buf, 0, cnt);
            }
        } catch (Exception e) {
            throw new InitAssistorException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end so the MD5 covers every byte, then closes it along with the
     * stream it wraps; returns the 16-byte hash.
     */
    private static byte[] getDigest(InputStream fis) throws InitAssistorException {
        byte[] digest;
        DigestInputStream dis = null;
        try {
            dis = new DigestInputStream(fis, MessageDigest.getInstance("MD5"));
            byte[] buf = new byte[1024 * 4];
            while (dis.read(buf) > 0) {
            }
            digest = dis.getMessageDigest().digest();
        } catch (Exception e) {
            LogUtil.debug("getDigest", e.getMessage());
            throw new InitAssistorException(e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
        return digest;
    }

    /**
     * True when the asset jar and the cached file have identical MD5 digests; getDigest closes
     * both streams.
     */
    private static boolean isCacheLibLastest(Context context, File file)
            throws InitAssistorException {
        Context c = getContext(context);
        try {
            InputStream am = c.getAssets().open(CRYPTO_LIB_NAME);
            byte[] digest1 = getDigest(am);
            FileInputStream fis = new FileInputStream(file);
            byte[] digest2 = getDigest(fis);
            return Arrays.equals(digest1, digest2);
        } catch (IOException e) {
            LogUtil.debug("cacheLibLastest", e.getMessage());
            throw new InitAssistorException(e);
        }
    }

    /**
     * A missing file is copied in, a file whose digest differs is overwritten, and a matching file
     * is kept.
     */
    private static void checkLib(Context context, File libFile) throws InitAssistorException {
        if (!libChecked) {
            try {
                LogUtil.debug("filename", libFile.getPath());
                String abfilename = libFile.getAbsolutePath();
                LogUtil.debug("abfilename", abfilename);
                if (!libFile.exists()) {
                    LogUtil.debug(Assistor.class.toString(), "not find crypto lib in cache :"+abfilename);
                    copyFileFromAssistor(context, libFile);
                    LogUtil.debug(Assistor.class.toString(), "copy assistor lib to "+abfilename);
                } else if (!isCacheLibLastest(context, libFile)) {
                    LogUtil.debug(Assistor.class.toString(), "crypto lib in cache is not lastest:"+abfilename);
                    copyFileFromAssistor(context, libFile);
                    LogUtil.debug(Assistor.class.toString(), "crypto lib in cache is not lastest:"+abfilename);
                } else {
                    LogUtil.debug(Assistor.class.toString(), "find crypto lib in cache : "+ abfilename);
                }

            } catch (InitAssistorException e) {
                LogUtil.error(Assistor.class.toString(), "fail to check crypto lib", e);
                throw e;
            }
            libChecked = true;
        }
    }

    public static ClassLoader getClassLoader(Context context) throws InitAssistorException {
        File libPath = getLibPath(context);
        File libName = new File(libPath.toString() + File.separator + CRYPTO_LIB_NAME);
        LogUtil.debug(Assistor.class.toString(), libPath.getPath());
        // The jar must be in place before the loader is built, because DexClassLoader reads it
        // from this path.
        checkLib(context, libName);
        // The cache directory also serves as the optimized-dex output directory; no native library
        // path is given, and the parent is this class's loader. Each call creates a new loader.
        ClassLoader cl = new DexClassLoader(libName.getAbsolutePath(), libPath.getAbsolutePath(), null, Assistor.class.getClassLoader());
        LogUtil.debug(Assistor.class.toString(), "create dexClassLoader on libName:"+libName.getAbsolutePath()+",libPath:"+libPath.getAbsolutePath());
        return cl;
    }

}
