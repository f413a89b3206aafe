/*
 * Sets up FileDownloader with 15-second timeouts and builds the task that saves an upgrade APK to
 * a fixed file. BaseApplication calls initialize once, only in the main process. The task that
 * downloadUpgradeApk returns is not started; the caller must start it.
 */
package com.oblafen.base;

import android.app.Application;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;

import java.io.File;

/**
 * @Description: 文件下载器
 */
public class Downloader {
    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * 功能介绍：初始化文件下载器
     *
     * @param application Application
     */
    public static void initialize(Application application) {
        // Connect and read timeouts are both 15000 ms.
        FileDownloadUrlConnection.Configuration configuration = new FileDownloadUrlConnection.Configuration().connectTimeout(15000).readTimeout(15000);
        FileDownloader.setupOnApplicationOnCreate(application).connectionCreator(new FileDownloadUrlConnection.Creator(configuration)).commit();
    }

    /**
     * 功能介绍：下载升级包
     *
     * @param url 升级包下载地址
     * @param listener 下载监听器
     * @return createTask
     * @throws Exception 创建保存升级文件目录失败
     */
    public static BaseDownloadTask downloadUpgradeApk(String url, FileDownloadSampleListener listener) throws Exception {
        File upgradeDir;
        // Any failure here is rethrown as a plain Exception carrying this message.
        try {
            upgradeDir = FilePathSession.createUpgradeApksDir();
        } catch (Exception e) {
            throw new Exception("创建保存升级文件目录失败");
        }
        // The name is fixed, so each download targets the same upgrade.apk.
        File file = new File(upgradeDir, "upgrade.apk");
        String path = file.getAbsolutePath();
        LogHelper.i(LogType.Other, TAG, "升级文件保存路径：" + path);
        // setPath with false makes the path a file, not a directory. Integer.MAX_VALUE asks for
        // progress callbacks as often as possible, and speed is updated at most every 1000 ms.
        return FileDownloader.getImpl()
                .create(url)
                .setPath(path, false)
                .setCallbackProgressTimes(Integer.MAX_VALUE)
                .setMinIntervalUpdateSpeed(1000)
                .setListener(listener);
    }
}
