/*
 * Runnable that shows or hides the toast's root view. Showing resets the stored countdown and both
 * progress bars to zero, clears the paused flag and marks the toast visible. Hiding only marks it
 * not visible and uses INVISIBLE, so the view keeps its layout space.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View

internal class CustomToastShowToastInlinedLetLambda1(private val view: View,
                                                     private val toast: CustomToast,
                                                     private val show: Boolean
) : Runnable {
    override fun run() {
        if (show) {
            toast.countdownProgress = 0L
            toast.durationProgressView?.progress = 0
            toast.timerProgressView?.progress = 0
        }

        val visibility: Int = if (show) {
            toast.isPaused = false
            toast.isToastVisible = true
            View.VISIBLE
        } else {
            toast.isToastVisible = false
            View.INVISIBLE
        }

        view.visibility = visibility

        // Timers start last, after the reset, so they always count from zero. The duration bar
        // animator runs alone; without it, the timer animator and count-down timer run together.
        if (show) {
            if (toast.showDurationBar) {
                toast.progressAnimator?.start()
            } else {
                toast.progressTimerAnimator?.start()
                toast.countDownTimer?.start()
            }
        }
        return
    }
}
