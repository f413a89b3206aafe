/*
 * Passes a Matrix with postRotate to createBitmap over the whole source; filtering is on, which
 * smooths the rotated edges.
 */
package com.oblafen.base.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * 返回按顺时针旋转degree度后的新图，原图不变
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
