/*
 * Runnable that installs the given GradientDrawable as the constraint layout's background,
 * replacing whatever background it had before.
 */
package com.Renrivo.android.slitte.widgets

import android.graphics.drawable.GradientDrawable
import androidx.constraintlayout.widget.ConstraintLayout

internal class CustomToastSetToastBackgroundDrawableClosure1x1(private val layout: ConstraintLayout,
                                                               private val shape: GradientDrawable
) : Runnable {
    override fun run() {
        layout.background = shape
        return
    }
}
