/*
 * Builds QR code bitmaps with the ZXing writer. generateBitmap turns each cell of the encoded
 * matrix into a black or white ARGB pixel. addLogo draws that bitmap onto a new one and then draws
 * a scaled logo at its centre.
 */
package com.oblafen.base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * 生成width x height的黑白二维码
     */
    public static Bitmap generateBitmap(String content, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // A one-module quiet zone, narrower than the writer's default, leaves more of the
        // requested size for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        // addLogo covers the centre fifth: only the highest error correction still reads through it
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        // Pixels are stored row by row: (x, y) sits at y*width+x, the layout createBitmap reads
        // with a stride of width.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 返回一张新图：二维码中央叠加缩放到其宽度1/5的logo，两张源图不变
     */
    public static Bitmap addLogo(Bitmap qrCode, Bitmap logo) {
        int width = qrCode.getWidth();
        int height = qrCode.getHeight();
        float scale = width / 5f / logo.getWidth();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(qrCode, 0, 0, null);
        // Scaling about the centre keeps the centred logo centred. For example, a 500-wide code
        // and a 200-wide logo give a scale of 0.5, so the logo shows 100 pixels wide.
        canvas.scale(scale, scale, width / 2f, height / 2f);
        canvas.drawBitmap(logo, (width - logo.getWidth()) / 2f, (height - logo.getHeight()) / 2f, null);
        return result;
    }
}
