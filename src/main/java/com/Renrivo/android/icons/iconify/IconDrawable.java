package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Draws one icon of the icon fonts, centered in its bounds
 */
public class IconDrawable extends Drawable {

    private static final int ACTION_BAR_SIZE_DP = 24;

    private final Context m_context;
    private final FAIcon m_icon;
    private final TextPaint m_paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no intrinsic size until sizePx is called, which is what Drawable expects from a
     * drawable without a size.
     */
    private int m_size = -1;
    private int m_padding;

    public IconDrawable(Context context, FAIcon icon) {
        this(context, icon, -1, null);
    }

    public IconDrawable(Context context, FAIcon icon, int size, Iconify.FAIconStyle style) {
        m_context = context;
        m_icon = icon;
        m_paint.setTextAlign(TextPaint.Align.CENTER);
        // A null icon gets no typeface, and draw then paints nothing.
        if (icon != null) {
            m_paint.setTypeface(FAIconManager.getTypeface(context, icon.getStyle(style)));
        }
        if (size > 0) {
            sizePx(size);
        }
    }

    public IconDrawable sizePx(int size) {
        m_size = size;
        // Sets the bounds too, so a drawable sized this way draws without a separate setBounds.
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    public IconDrawable actionBarSize() {
        // 24dp converted to pixels, e.g. 72 at a density of 3.
        return sizePx(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ACTION_BAR_SIZE_DP, m_context.getResources().getDisplayMetrics())));
    }

    public IconDrawable color(int color) {
        m_paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public IconDrawable colorRes(int colorRes) {
        return color(m_context.getResources().getColor(colorRes, null));
    }

    IconDrawable padding(int padding) {
        m_padding = padding;
        return this;
    }

    IconDrawable shadow() {
        m_paint.setShadowLayer(2f, 1f, 1f, 0x66000000);
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return m_size;
    }

    @Override
    public int getIntrinsicHeight() {
        return m_size;
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_icon == null) {
            return;
        }
        Rect bounds = getBounds();
        String text = String.valueOf(m_icon.getCharacter());
        // The glyph size is the smaller side less the padding on both sides: 48x40 with padding 4
        // gives 32.
        m_paint.setTextSize(Math.min(bounds.width(), bounds.height()) - 2 * m_padding);
        Rect textBounds = new Rect();
        m_paint.getTextBounds(text, 0, 1, textBounds);
        // Text bounds are relative to the baseline, so subtracting their center puts the glyph's
        // visual center on the bounds' center. For example, center 20 and glyph top -30, bottom 2
        // give a baseline of 34.
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, bounds.exactCenterX(), y, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the area around the glyph stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
