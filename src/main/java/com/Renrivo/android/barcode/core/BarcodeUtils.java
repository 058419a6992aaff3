package com.Renrivo.android.barcode.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Creates QR code images.
 */
public class BarcodeUtils {

    /**
     * QR code of data as a black-on-white bitmap of the given size; null if data can't be encoded.
     */
    public static Bitmap createQRCode(String data, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // UTF-8 so non-ASCII text is encoded as such.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A quiet zone of one module instead of the writer's default.
            hints.put(EncodeHintType.MARGIN, 1);
            // The matrix is scaled to width x height. Empty data or an invalid size throws
            // IllegalArgumentException, which the catch turns into null.
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major: pixel (x, y) is at y * width + x.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * QR code of data as a base64 encoded PNG; null if data can't be encoded.
     */
    public static String createQRCodeBase64(String data, int width, int height) {
        Bitmap bitmap = createQRCode(data, width, height);
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP gives one line without breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
