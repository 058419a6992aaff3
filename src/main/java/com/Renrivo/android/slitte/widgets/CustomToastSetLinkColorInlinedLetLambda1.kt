/*
 * Runnable that colors the link text. If the layer drawable has a gradient layer with the
 * dashed_line id, it restrokes that layer in the same color. It then sets the layer drawable as
 * the text view's background.
 */
package com.Renrivo.android.slitte.widgets

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.TextView
import com.Renrivo.android.slitte.R

internal class CustomToastSetLinkColorInlinedLetLambda1(private val textView: TextView,
                                                        private val layerDrawable: LayerDrawable?,
                                                        private val toast: CustomToast,
                                                        private val color: Int
) : Runnable {
    override fun run() {
        textView.setTextColor(color)

        val drawable: GradientDrawable? = layerDrawable?.findDrawableByLayerId(R.id.dashed_line) as? GradientDrawable
        if (drawable != null) {
            // The stroke is one density-independent pixel wide, truncated rather than rounded: a
            // density of 2.75 gives (1 * 2.75).toInt() = 2 px.
            val scale: Float = toast.activity.resources.displayMetrics.density
            drawable.setStroke((1 * scale).toInt(), color)
        }

        if (layerDrawable != null) {
            textView.background = layerDrawable
        }
        return
    }
}
