package com.Renrivo.android.slitte.qrscanner.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.renrivo.utilities.logger.Log;

/**
 * Shows the preview of a CameraSource. The camera starts once the preview surface exists; the
 * ratio callback gets the preview's height/width ratio (portrait) so the caller can size the view.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView m_surfaceView;
    private CameraSource m_cameraSource;
    private Callback<Float> m_ratioCallback;
    private boolean m_startRequested;
    private boolean m_surfaceAvailable;

    public CameraSourcePreview(Context context) {
        super(context);
        m_surfaceView = new SurfaceView(context);
        m_surfaceView.getHolder().addCallback(this);
        addView(m_surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CameraSourcePreview(Context context, int width, int height) {
        this(context);
        setLayoutParams(new LayoutParams(width, height));
    }

    public void start(CameraSource cameraSource, Callback<Float> ratioCallback, boolean hiddenCamera) {
        if (cameraSource == null) {
            // A null source stops the current one before it is dropped.
            stop();
        }
        m_cameraSource = cameraSource;
        m_ratioCallback = ratioCallback;
        // A hidden preview still runs the camera, and with it the scanning, but cannot be seen.
        setAlpha(hiddenCamera ? 0f : 1f);
        if (m_cameraSource != null) {
            // Starts now if the surface exists, else in surfaceCreated.
            m_startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (m_cameraSource != null) {
            m_cameraSource.stop();
        }
        m_startRequested = false;
    }

    private void startIfReady() {
        if (!m_startRequested || !m_surfaceAvailable) return;
        try {
            m_cameraSource.start(m_surfaceView.getHolder());
            Camera.Size size = m_cameraSource.getPreviewSize();
            if (size != null && m_ratioCallback != null) {
                // Long side over short side, the height/width ratio in portrait: 1280x720 gives
                // 1.78.
                m_ratioCallback.callback(Math.max(size.width, size.height) / (float) Math.min(size.width, size.height));
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Could not start camera source");
        }
        // Cleared after failure too, so a later new surface does not retry on its own.
        m_startRequested = false;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        m_surfaceAvailable = true;
        startIfReady();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Later starts wait for a new surface.
        m_surfaceAvailable = false;
    }
}
