package com.Renrivo.android.slidernine;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that the user can zoom (pinch, 1x to 4x) and move while zoomed. Touches come from the
 * view lying over it (onTouch).
 */
public class SliderNineImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix m_matrix = new Matrix();
    private final ScaleGestureDetector m_scaleDetector;
    private float m_zoom = 1f;
    private float m_lastX;
    private float m_lastY;

    public SliderNineImageView(Context context) {
        this(context, null);
    }

    public SliderNineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays within 1..4. Scaling by zoom / m_zoom keeps the matrix scale equal to
                // m_zoom. At 3x, a factor of 2 clamps to 4x and post-scales by 4/3; at a limit the
                // ratio is 1.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, m_zoom * detector.getScaleFactor()));
                m_matrix.postScale(zoom / m_zoom, zoom / m_zoom, detector.getFocusX(), detector.getFocusY());
                m_zoom = zoom;
                setImageMatrix(m_matrix);
                return true;
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the detector first, so a pinch is seen even while a drag goes on.
        m_scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // On the first touch the fitted matrix is copied before switching to MATRIX, so the
            // image does not jump.
            if (getScaleType() != ScaleType.MATRIX) {
                m_matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && m_zoom > 1f && !m_scaleDetector.isInProgress()) {
            m_matrix.postTranslate(event.getX() - m_lastX, event.getY() - m_lastY);
            setImageMatrix(m_matrix);
        }
        // Updated on every event, down included, so the first move's delta starts at the touch
        // point.
        m_lastX = event.getX();
        m_lastY = event.getY();
        return true;
    }

    public void resetZoom() {
        // Back to FIT_CENTER; the next touch copies the fitted matrix again.
        m_zoom = 1f;
        m_matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }
}
