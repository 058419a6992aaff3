/*
 * Each animation frame writes the animator's current Int value into the progress bar as its
 * progress; ProgressBar clamps any value outside its range.
 */
package com.Renrivo.android.slitte.widgets

import android.animation.ValueAnimator
import android.widget.ProgressBar

internal class CustomToastSetTimerInlinedLetLambda2(private val bar: ProgressBar,
                                                    private val toast: CustomToast
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        bar.progress = animation.animatedValue as Int
        return
    }
}
