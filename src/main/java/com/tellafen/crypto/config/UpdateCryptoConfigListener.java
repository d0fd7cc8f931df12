/*
 * Answers each config problem by asking the user, in a modal OK/Cancel box, whether to download
 * and install the named app. On consent it starts a worker thread and returns RESULT_PENDING at
 * once, without waiting. That thread downloads the APK from url into the cache dir, reporting
 * through progress, and then launches the installer. Cancel, or any exception from the dialog,
 * gives RESULT_UNRESOLVED. The three callbacks differ only in the prompt text.
 */
package com.tellafen.crypto.config;

import android.content.Context;
import android.os.Looper;

import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.util.FileUtil;
import com.tellafen.crypto.util.HttpUtil;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.crypto.util.PackageUtil;

public class UpdateCryptoConfigListener implements  CryptoConfigListener {

    private String packageName;
    private String name;
    private String url;
    private Progress progress;

    /**
     * If Progress creation throws, the exception is swallowed and progress stays null.
     */
    public UpdateCryptoConfigListener(String name, String packageName, String url, Context context) {
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        try {
            this.progress = Progress.Creator.create(context);
        } catch (Exception e) {
        }
    }

    public UpdateCryptoConfigListener(String name, String packageName, String url, Progress progress) {
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        this.progress = progress;
    }

    /**
     * Returns UNRESOLVED when the download throws, after logging the message, and PENDING once the
     * installer has been started. When it runs from DownloadThead, this return value is discarded.
     */
    private int downloadAndInstall(Context context) {
        // For example, packageName foo.bar gives the path <cache dir>/foo.bar.apk.
        String fileName = FileUtil.getDefaultCacheDir(context) + "/" + packageName + ".apk";
        try {
            progress.setContext(context);
            HttpUtil.downloadFile(url,fileName, progress);
        } catch (Exception e) {
            LogUtil.debug("download", e.getMessage());
            return CryptoConfigListener.RESULT_UNRESOLVED;
        }
        PackageUtil.startInstallForResult(context, fileName);
        return CryptoConfigListener.RESULT_PENDING;
    }

    private class DownloadThead implements Runnable {

        Context context;

        public DownloadThead(Context context) {
            this.context = context;
        }

        public void run() {
            // Attaches a Looper to this new thread, which Android requires before code on it can
            // create a Handler.
            Looper.prepare();
            downloadAndInstall(this.context);
        }
    }

    private void downloadAndInstallInThread(Context context) {
        // The callback that calls this returns while the download is still under way, so its
        // PENDING result does not mean the install finished.
        new Thread(new DownloadThead(context)).start();
    }

    @Override
    public int onNotFoundConfig(Context context) {
        try {
            int buttonResult = MessageBox.Creator.create(context, "提示", "应用程序 " + name + " 还没有安装,现在要下载安装吗？", new int[]{MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL}).doModal();
            // Any button other than Cancel counts as consent to download.
            if (buttonResult == MessageBox.BUTTON_CANCEL) {
                return CryptoConfigListener.RESULT_UNRESOLVED;
            } else {
                downloadAndInstallInThread(context);
                return CryptoConfigListener.RESULT_PENDING;
            }
        } catch (Exception e) {
            return CryptoConfigListener.RESULT_UNRESOLVED;
        }
    }

    @Override
    public int onConfigParseError(Context context) {
        try {
            int buttonResult = MessageBox.Creator.create(context, "提示", "应用程序 " + name + " 存在问题,需要重新安装，现在要下载安装吗？", new int[]{MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL}).doModal();
            if (buttonResult == MessageBox.BUTTON_CANCEL) {
                return CryptoConfigListener.RESULT_UNRESOLVED;
            } else {
                downloadAndInstallInThread(context);
                return CryptoConfigListener.RESULT_PENDING;
            }
        } catch (Exception e) {
            return CryptoConfigListener.RESULT_UNRESOLVED;
        }
    }

    @Override
    public int onVersionCheckFailed(Context context) {
        try {
            int buttonResult = MessageBox.Creator.create(context, "提示", "应用程序 " + name + " 版本太旧,现在要下载安装新版本吗？", new int[]{MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL}).doModal();
            if (buttonResult == MessageBox.BUTTON_CANCEL) {
                return CryptoConfigListener.RESULT_UNRESOLVED;
            } else {
                downloadAndInstallInThread(context);
                return CryptoConfigListener.RESULT_PENDING;
            }
        } catch (Exception e) {
            return CryptoConfigListener.RESULT_UNRESOLVED;
        }
    }

}
