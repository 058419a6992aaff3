package com.Renrivo.android.slitte.qrscanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Surface for the legacy scanner (QRScannerDialog): the Vision CameraSource draws the preview of
 * the opened camera into it.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView {

    /**
     * The camera is only kept here. This view neither opens nor releases it.
     */
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
    }

}
