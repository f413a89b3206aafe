/*
 * Resolves and creates the app's working directories for WebView cache, downloaded upgrade APKs,
 * camera shots and rotated temporary pictures, and clears two of them in the background. Each
 * create method picks app-specific external storage when StorageUtils reports it mounted and the
 * internal files directory otherwise, then creates the folder if it is absent and returns it
 * whether or not creation succeeded. The mount state is read again on every call, so a create and
 * a later delete can resolve to different roots if it changes in between. Both delete methods run
 * their work once on the IO scheduler from SchedulersProvider and discard any error.
 */
package com.oblafen.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.StorageUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FilenameFilter;

public class FilePathSession {

    /**
     * Folder created under DCIM by createTakePicturesDir; it is public so callers can build the
     * same path.
     */
    public static final String PATH_TAKE_PICTURES = "Camera";
    private static final String PATH_WEBVIEW_CACHE = "Webview";
    private static final String PATH_UPGRADE_APKS = "Upgrade";
    private static final String PATH_ROTATE_TEMP_PICTURES = "Rotate";

    /**
     * Always lives under the internal cache directory, whatever the external storage state. A
     * non-empty path is appended as a subfolder, e.g. "user/1" gives <cache>/Webview/user/1, and
     * mkdirs creates every missing level; an empty or null path returns <cache>/Webview.
     */
    public static String getWebViewCachePath(Context context, String path) {
        File dir = new File(context.getCacheDir(), PATH_WEBVIEW_CACHE);
        if (!TextUtils.isEmpty(path)) {
            dir = new File(dir, path);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static File createUpgradeApksDir() {
        File file;
        // 如果外部储存可用,那么将文件放在外部存储根路径/Android/data/packagename/files/Upgrade
        if (StorageUtils.isExternalStorageMounted()) {
            file = Utils.getExternalFilesDir(PATH_UPGRADE_APKS);
            // 外部存储不可用,那么将文件放在内部存储files目录/Upgrade
        } else {
            file = new File(Utils.getFilesDir(), PATH_UPGRADE_APKS);
        }
        if (!file.exists()) {
            // mkdir creates only the final Upgrade folder, so its parent must already exist for
            // creation to succeed; the boolean result is ignored.
            file.mkdir();
        }
        return file;
    }

    /**
     * Observable.just(0) only serves to run the block once on an IO thread; the emitted value is
     * unused. Because the block calls createUpgradeApksDir, clearing also creates the folder if it
     * was missing.
     */
    public static void deleteUpgradedApks() {
        Observable.just(0)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        File dir = FilePathSession.createUpgradeApksDir();
                        if (!dir.exists() || !dir.isDirectory()) {
                            return;
                        }
                        // The filter keeps only names ending in ".apk" (case-sensitive), so other
                        // files in the folder are never touched.
                        File[] apks = dir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return !TextUtils.isEmpty(name) && name.endsWith(".apk");
                            }
                        });
                        if (apks == null || apks.length <= 0) {
                            return;
                        }
                        Context context = Utils.getApplicationContext();
                        PackageManager packageManager = context.getPackageManager();
                        long versionCode = VersionUtil.getAppVersionCode();
                        String packageName = context.getPackageName();
                        for (File apk : apks) {
                            if (apk == null || !apk.exists() || !apk.isFile()) {
                                continue;
                            }
                            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(),
                                    PackageManager.GET_ACTIVITIES);
                            // Archives the package manager cannot parse are kept rather than
                            // deleted.
                            if (packageInfo == null) {
                                continue;
                            }
                            // An APK for a different package is deleted; this check is skipped if
                            // the app's own package name is empty.
                            if (!TextUtils.isEmpty(packageName) && !TextUtils.equals(packageName, packageInfo.packageName)) {
                                apk.delete();
                                continue;
                            }
                            // On API 28 and later the long version code, which includes the major
                            // part, is compared; earlier releases only expose the int versionCode.
                            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                            // Keeps only APKs newer than the running app: with 120 installed,
                            // archives with 120 or 119 are removed and one with 121 is kept for
                            // installing.
                            if (code <= versionCode) {
                                apk.delete();
                            }
                        }
                    }
                })
                .subscribeOn(SchedulersProvider.subscribeOnIo())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    // The error consumer swallows failures such as IO or parse exceptions; without
                    // it RxJava would forward them to its global error handler.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Uses the shared DCIM/Camera only when publicly is true and external storage is mounted.
     */
    public static File createTakePicturesDir(boolean publicly) {
        File file;
        // 非公有存储，或者外部存储不可用时，将文件放在内部存储files目录/DCIM/Camera
        if (!publicly || !StorageUtils.isExternalStorageMounted()) {
            // With publicly false, or no mounted external storage, the result is
            // <files>/DCIM/Camera inside app-private storage.
            file = new File(Utils.getFilesDir(), Environment.DIRECTORY_DCIM);
        } else {
            // 将文件放在外部存储公有存储/DCIM/Camera
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        File cameraDir = new File(file, PATH_TAKE_PICTURES);
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        return cameraDir;
    }

    public static File createRotateTempPicturesDir() {
        File file;
        // 如果外部储存可用,那么将文件放在外部存储根路径/Pictures/Rotate
        if (StorageUtils.isExternalStorageMounted()) {
            file = Utils.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // 外部存储不可用,那么将文件放在内部存储根路径/Pictures/Rotate
        } else {
            file = new File(Utils.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // The result is <external files>/Pictures/Rotate or <files>/Pictures/Rotate;
        // deleteRotateTempPicturesDir rebuilds this same path and must stay in step with it.
        File pictures = new File(file, PATH_ROTATE_TEMP_PICTURES);
        if (!pictures.exists()) {
            pictures.mkdirs();
        }
        return pictures;
    }

    public static void deleteRotateTempPicturesDir() {
        Observable.just(0)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        File file;
                        // Uses the Context methods directly instead of the Utils helpers used by
                        // createRotateTempPicturesDir; both must resolve to the same root for the
                        // delete to find the folder.
                        Context context = Utils.getApplicationContext();
                        if (StorageUtils.isExternalStorageMounted()) {
                            file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        } else {
                            file = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
                        }
                        file = new File(file, PATH_ROTATE_TEMP_PICTURES);
                        if (!file.exists() || !file.isDirectory()) {
                            return;
                        }
                        // 目录非空时无法直接删除，先删除其中的临时图片
                        File[] children = file.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                // Only direct children are removed; File.delete returns false
                                // instead of throwing, so a non-empty subfolder leaves Rotate
                                // itself in place without any error.
                                child.delete();
                            }
                        }
                        file.delete();
                    }
                })
                .subscribeOn(SchedulersProvider.subscribeOnIo())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }
}
