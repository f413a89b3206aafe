/*
 * Returns true only in the mounted read-write state; read-only or removed media give false.
 */
package com.oblafen.base.utils;

import android.os.Environment;

public class StorageUtils {

    /**
     * 外存是否已挂载且可读写
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
