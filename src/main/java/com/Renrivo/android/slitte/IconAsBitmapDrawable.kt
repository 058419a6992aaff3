/*
 * Icon drawable that draws the first character of textValue itself, sized to the drawable's
 * bounds. It writes the measured glyph size into the shared IntRef holders, so whoever passed them
 * can read the size after a draw.
 */
package com.Renrivo.android.slitte

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextPaint

import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.icons.iconify.Iconify

import kotlin.jvm.internal.Ref

class IconAsBitmapDrawable(
    private val activity: SlitteActivity,
    private val paint: TextPaint,
    private val textValue: String,
    private val textBounds: Rect,
    private val iconWidth: Ref.IntRef,
    private val iconHeight: Ref.IntRef,
    private val icon: FAIcon,
    private val finalIconStyle: Iconify.FAIconStyle,
    context: Context?,
    baseIcon: FAIcon,
    size: Int,
    baseStyle: Iconify.FAIconStyle?) : IconDrawable(context, baseIcon, size, baseStyle) {
    override fun draw(canvas: Canvas) {
        paint.textSize = this.bounds.height().toFloat()
        // Only the first character is measured, and textBounds is overwritten on each draw.
        paint.getTextBounds(textValue, 0, 1, textBounds)
        // The reported width and height come from this first measurement, before any shrinking
        // below.
        iconWidth.element = textBounds.right
        iconHeight.element = textBounds.height()
        // A glyph wider than the bounds are tall is scaled down: height 40 with right edge 50
        // gives factor 0.8 and text size 32.
        if (textBounds.right > this.bounds.height()) {
            val factor = (this.bounds.height().toFloat() / textBounds.right)
            paint.textSize = this.bounds.height() * factor
            paint.getTextBounds(textValue, 0, 1, textBounds)
        }
        // Splits the spare height evenly above and below the glyph, then subtracts its bottom
        // (descent) to get the baseline.
        val yOffset = (bounds.height() - textBounds.height()) / 2f + textBounds.height() - textBounds.bottom
        // x is the horizontal middle of the bounds, so the glyph is centered only if the paint's
        // alignment is centered.
        canvas.drawText(textValue, bounds.width() / 2f, yOffset, paint)
    }
}
