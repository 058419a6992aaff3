package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera preview and hands every frame to the ML Kit barcode scanner. A detected code
 * goes to the barcode callback; after a detection frames are skipped for the cooldown time.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    // ML Kit formats in the order of QRScanCall.BarcodeFormat (the page's code formats)
    private static final int[] CALL_FORMATS = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_PDF417};

    private final Activity m_activity;
    private final int m_facing;
    private final String m_focusMode;
    private final float m_requestedFps;
    /**
     * Milliseconds during which frames are skipped after a detection; 0 by default.
     */
    private final long m_cooldownTime;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();

    private Camera m_camera;
    private Camera.Size m_previewSize;
    private BarcodeScanner m_scanner;
    private Callback<Barcode> m_barcodeScannerCallback;
    private Callback<Boolean> m_firstFrameCallback;
    private Callback<Boolean> m_autoFocusMoveCallback;
    private boolean m_firstFrameSeen;
    /**
     * Written on the executor thread and read on the camera callback thread, hence volatile.
     */
    private volatile boolean m_processing;
    private volatile long m_blockedUntil;

    private CameraSource(Builder builder) {
        m_activity = builder.m_activity;
        m_facing = builder.m_facing;
        m_focusMode = builder.m_focusMode;
        m_requestedFps = builder.m_requestedFps;
        m_cooldownTime = builder.m_cooldownTime;
        // At construction there is no cooldown to clear.
        setCodeType(builder.m_codeType, builder.m_formats, false);
    }

    public void setBarcodeScannerCallback(Callback<Barcode> callback) {
        m_barcodeScannerCallback = callback;
    }

    public void setFirstFrameCallback(Callback<Boolean> callback) {
        m_firstFrameCallback = callback;
    }

    public void setAutoFocusMoveCallback(Callback<Boolean> callback) {
        m_autoFocusMoveCallback = callback;
        if (m_camera != null) {
            m_camera.setAutoFocusMoveCallback(callback == null ? null : (start, camera) -> callback.callback(start));
        }
    }

    /**
     * Sets the codes the scanner looks for: the page's formats (indexes of QRScanCall.BarcodeFormat),
     * else all codes of the code type.
     */
    public void setCodeType(QRScanCall.CodeType codeType, int[] formats, boolean restart) {
        int mlkitFormats = 0;
        if (formats != null) {
            for (int format : formats) {
                // Indexes outside the table are skipped; the ML Kit formats are bit flags, so they
                // are ORed together.
                if (format >= 0 && format < CALL_FORMATS.length) mlkitFormats |= CALL_FORMATS[format];
            }
        }
        // No valid page format: the code type decides. BARCODE means every listed format except
        // QR; any other type, null too, means QR only.
        if (mlkitFormats == 0) {
            if (codeType == QRScanCall.CodeType.ALL) {
                mlkitFormats = Barcode.FORMAT_ALL_FORMATS;
            } else if (codeType == QRScanCall.CodeType.BARCODE) {
                for (int format : CALL_FORMATS) mlkitFormats |= format;
                mlkitFormats &= ~Barcode.FORMAT_QR_CODE;
            } else {
                mlkitFormats = Barcode.FORMAT_QR_CODE;
            }
        }
        // A new client each time; a frame already in processing keeps the scanner it captured.
        m_scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(mlkitFormats).build());
        // A restart clears the cooldown so the new codes can be read at once.
        if (restart) m_blockedUntil = 0;
    }

    /**
     * Opens the camera and shows its preview in the holder.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // Already open: nothing changes.
        if (m_camera != null) return this;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera facing the wanted way (1 front, else back); with none, camera 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (m_facing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        m_camera = Camera.open(cameraId);
        // turn the preview with the display
        int degrees = m_activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        m_camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360);
        Camera.Parameters parameters = m_camera.getParameters();
        m_previewSize = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Picks the size whose width is nearest 1280; on a tie the earlier one stays.
                if (m_previewSize == null || Math.abs(size.width - 1280) < Math.abs(m_previewSize.width - 1280)) m_previewSize = size;
            }
        }
        if (m_previewSize != null) parameters.setPreviewSize(m_previewSize.width, m_previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            // The camera gives fps ranges in thousandths: 30 fps is 30000. The first range holding
            // it wins; with none the camera's range stays.
            int fps = (int) (m_requestedFps * 1000);
            for (int[] range : fpsRanges) {
                if (range[0] <= fps && fps <= range[1]) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    break;
                }
            }
        }
        // An unsupported or unset focus mode leaves the camera's own.
        if (m_focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(m_focusMode)) {
            parameters.setFocusMode(m_focusMode);
        }
        m_camera.setParameters(parameters);
        // Applies a focus callback set before the camera was open.
        setAutoFocusMoveCallback(m_autoFocusMoveCallback);
        m_camera.setPreviewDisplay(holder);
        m_camera.setPreviewCallback(this::onPreviewFrame);
        m_camera.startPreview();
        return this;
    }

    public Camera.Size getPreviewSize() {
        return m_previewSize;
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        // Reported once per start; stop() resets the flag.
        if (!m_firstFrameSeen) {
            m_firstFrameSeen = true;
            if (m_firstFrameCallback != null) m_firstFrameCallback.callback(true);
        }
        // Only one frame is processed at a time; others are dropped, as are all frames during the
        // cooldown.
        if (data == null || m_processing || m_previewSize == null || SystemClock.uptimeMillis() < m_blockedUntil) return;
        m_processing = true;
        final InputImage image = InputImage.fromByteArray(data, m_previewSize.width, m_previewSize.height, 0, InputImage.IMAGE_FORMAT_NV21);
        // Captured so a setCodeType during processing cannot swap the scanner under this frame.
        final BarcodeScanner scanner = m_scanner;
        m_executor.execute(() -> scanner.process(image)
                .addOnSuccessListener(m_executor, barcodes -> {
                    if (!barcodes.isEmpty()) {
                        // Only the first code found is reported, and the cooldown starts before
                        // the callback runs.
                        m_blockedUntil = SystemClock.uptimeMillis() + m_cooldownTime;
                        final Barcode barcode = barcodes.get(0);
                        // The callback always runs on the main thread.
                        m_mainHandler.post(() -> {
                            if (m_barcodeScannerCallback != null) m_barcodeScannerCallback.callback(barcode);
                        });
                    }
                    // Cleared on both paths; otherwise no further frame would be processed.
                    m_processing = false;
                })
                .addOnFailureListener(m_executor, e -> {
                    Log.w(TAG, e, "barcode detection failed");
                    m_processing = false;
                }));
    }

    public boolean isFlashSupported() {
        if (m_camera == null) return false;
        List<String> flashModes = m_camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean activateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private boolean setFlashMode(String mode) {
        // False while the camera is closed or has no torch mode.
        if (!isFlashSupported()) return false;
        Camera.Parameters parameters = m_camera.getParameters();
        parameters.setFlashMode(mode);
        m_camera.setParameters(parameters);
        return true;
    }

    public Integer getZoom() {
        if (m_camera == null || !m_camera.getParameters().isZoomSupported()) return null;
        return m_camera.getParameters().getZoom();
    }

    public Integer getMaxZoom() {
        if (m_camera == null || !m_camera.getParameters().isZoomSupported()) return null;
        return m_camera.getParameters().getMaxZoom();
    }

    /**
     * Sets the camera's zoom level, kept within 0 and the camera's maximum.
     */
    public void setZoom(int zoom) {
        Integer maxZoom = getMaxZoom();
        if (maxZoom == null) return;
        Camera.Parameters parameters = m_camera.getParameters();
        // Kept in 0..max: with max 60, 75 becomes 60 and -5 becomes 0.
        parameters.setZoom(Math.max(0, Math.min(zoom, maxZoom)));
        m_camera.setParameters(parameters);
    }

    /**
     * Zooms to the given percent (0-100) of the camera's maximum zoom.
     */
    public void seekBarZoom(int percent) {
        Integer maxZoom = getMaxZoom();
        if (maxZoom == null) return;
        // With max zoom 60, 50 percent gives 30; values outside 0-100 are clamped by setZoom.
        setZoom(Math.round(maxZoom * percent / 100f));
    }

    public void stop() {
        if (m_camera != null) {
            // The frame callback is removed before the preview stops, so no frame arrives for a
            // released camera.
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
        // So the next start reports its first frame again.
        m_firstFrameSeen = false;
    }

    public static class Builder {
        private final Activity m_activity;
        private int m_facing;
        private String m_focusMode;
        /**
         * Preview fps the camera range must contain; see start.
         */
        private float m_requestedFps = 30.0f;
        private long m_cooldownTime;
        private QRScanCall.CodeType m_codeType = QRScanCall.CodeType.QR;
        private int[] m_formats;

        public Builder(Activity activity) {
            m_activity = activity;
        }

        public Builder setFacing(int facing) {
            m_facing = facing;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            m_focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            m_requestedFps = fps;
            return this;
        }

        public Builder setCodeType(QRScanCall.CodeType codeType, int[] formats) {
            m_codeType = codeType;
            m_formats = formats;
            return this;
        }

        public Builder setCooldownTime(long cooldownTime) {
            m_cooldownTime = cooldownTime;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
