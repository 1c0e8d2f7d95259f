/*
 * Encodes a string as a QR code into a fixed 400x400 bitmap and, when the logo resource decodes,
 * paints the logo over the centre. The highest error-correction level keeps the code readable
 * despite the covered area.
 */
package com.landeren.auvandroid.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成（ZXing）
 */
public class QRCodeUtil {
    /**
     * Edge length in pixels of both the encoded matrix and the returned bitmap.
     */
    private static final int QR_SIZE = 400;

    /**
     * 生成中间带 logo 的二维码图片（高容错，logo 占边长的 1/5）
     */
    public static Bitmap createImageViewQRBitmap(Resources res, int logoResId, String content) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        // Throws WriterException when the content can't be encoded, for example when it is too
        // long for a QR code at level H.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                // The matrix is addressed as (x, y) while the array is row-major, so pixel (x, y)
                // lands at index y * 400 + x.
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
        Bitmap logo = BitmapFactory.decodeResource(res, logoResId);
        // A resource that fails to decode gives null, and the plain code is returned.
        if (logo != null) {
            // half = 400 / 10 = 40, giving the square from 160 to 240 on both axes: 80 pixels, one
            // fifth of the edge.
            int half = QR_SIZE / 10;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(QR_SIZE / 2 - half, QR_SIZE / 2 - half, QR_SIZE / 2 + half, QR_SIZE / 2 + half), null);
        }
        return bitmap;
    }
}
