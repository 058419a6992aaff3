package com.Renrivo.android.barcode.activities;

import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;

/**
 * The full screen code scanner under the name the older calls start it by: it answers with
 * INTENT_QR_CODE_RESULT (and INTENT_QR_GEO_RESULT) for REQUEST_IMAGE_CAPTURE.
 */
public class CameraActivity extends QRScannerActivity {
}
