// Stand-in for ML Kit's BarcodeScanner (ML Kit is not served here): decodes the codes in a camera
// frame with ZXing and answers through a play-services Task, as ML Kit does.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    private static final Object[][] FORMATS = {
            {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128}, {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
            {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93}, {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
            {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX}, {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
            {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8}, {Barcode.FORMAT_ITF, BarcodeFormat.ITF},
            {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE}, {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
            {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E}, {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
            {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC}};

    private final MultiFormatReader reader = new MultiFormatReader();

    BarcodeScanner(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (Object[] f : FORMATS) {
            if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & (Integer) f[0]) != 0) possible.add((BarcodeFormat) f[1]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            LuminanceSource source = new PlanarYUVLuminanceSource(image.getByteBuffer(), image.getWidth(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
            // Finds one code per frame at most, where ML Kit returns every code in the image.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            barcodes.add(new Barcode(result.getText(), mlkitFormat(result.getBarcodeFormat())));
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            reader.reset();
        }
        // The task is already done on return, where ML Kit finishes it later.
        return Tasks.forResult(barcodes);
    }

    private static int mlkitFormat(BarcodeFormat format) {
        for (Object[] f : FORMATS) {
            if (f[1] == format) return (Integer) f[0];
        }
        return Barcode.FORMAT_ALL_FORMATS;
    }

    @Override
    public void close() {
    }
}
