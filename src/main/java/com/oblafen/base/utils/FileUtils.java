/*
 * Image and file helpers: reading the EXIF rotation, decoding a downscaled Bitmap, saving a JPEG
 * and building a Uri for a file. Each stream opened here is closed in a finally block, and
 * IOExceptions go to the caller.
 */
package com.oblafen.base.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.oblafen.base.FileProvider;
import com.oblafen.base.system.SystemVer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 图片EXIF中记录的旋转角度：0、90、180或270
     */
    public static int getImageDegree(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            // Only the three plain rotations are mapped; flipped or transposed orientations and a
            // missing tag give 0.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            in.close();
        }
    }

    /**
     * 按2的幂缩小解码，使宽高都不超过maxSide
     */
    public static Bitmap decodeBitmapFromUri(ContentResolver resolver, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        // Doubles the sample size until the larger side fits. For 4000x3000 with maxSide 1024:
        // 4000 and 2000 are too large, 4000/4=1000 fits, so sampleSize is 4.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        // The first stream was consumed by the bounds pass, so the Uri is opened again for the
        // real decode.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * 以JPEG保存，返回是否写入成功
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Quality 100 gives the least JPEG loss. compress returns false if it fails, and the
            // file already exists because the stream created it.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Android N及以上通过FileProvider生成content Uri，以下直接使用file Uri
     */
    public static Uri getUriFromFile(File file) {
        if (SystemVer.isAndroidNOrAbove()) {
            return FileProvider.getUriForFile(file);
        }
        return Uri.fromFile(file);
    }
}
