/*
 * Runnable that tints the progress bar's filled part with one color and its track with the
 * background color, then makes the bar visible.
 */
package com.Renrivo.android.slitte.widgets

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar

internal class CustomToastSetDurationProgressColorInlinedLetLambda1(private val bar: ProgressBar,
                                                                    private val backgroundColor: Int,
                                                                    private val toast: CustomToast,
                                                                    private val color: Int
) : Runnable {
    override fun run() {
        // ColorStateList.valueOf wraps one color for every view state, so pressed or disabled
        // states look the same.
        val progressTintList: ColorStateList = ColorStateList.valueOf(color)
        val progressBackgroundTintList: ColorStateList = ColorStateList.valueOf(backgroundColor)
        bar.progressTintList = progressTintList
        bar.progressBackgroundTintList = progressBackgroundTintList
        bar.visibility = View.VISIBLE
        return
    }
}
