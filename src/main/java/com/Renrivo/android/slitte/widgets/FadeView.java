package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Image view that cross-fades from the image it shows to the next one.
 */
public class FadeView extends FrameLayout {

    private static final int FADE_DURATION = 800;

    private final ImageView m_front;
    private final ImageView m_back;

    public FadeView(Context context) {
        this(context, null);
    }

    public FadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_back = new ImageView(context);
        m_front = new ImageView(context);
        m_back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        m_front.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(m_back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the back view, so the front draws on top.
        addView(m_front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Fades to bitmap; null fades the current image out.
     */
    public void showImage(Bitmap bitmap) {
        // The old image moves behind before the front is replaced, so the fade never shows an
        // empty view.
        m_back.setImageDrawable(m_front.getDrawable());
        // A cancelled fade skips its end action, so the back keeps the image just moved there.
        m_front.animate().cancel();
        m_front.setImageBitmap(bitmap);
        m_front.setAlpha(0f);
        m_front.animate().alpha(1f).setDuration(FADE_DURATION)
                .withEndAction(() -> m_back.setImageDrawable(null)).start();
    }
}
