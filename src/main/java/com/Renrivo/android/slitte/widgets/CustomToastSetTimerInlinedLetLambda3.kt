/*
 * Listener run when the timer animation ends. Unless the toast is permanent, it hides the toast
 * through showToast(false) and then invokes the close callback, if one is set. Permanent toasts
 * stay on screen.
 */
package com.Renrivo.android.slitte.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ProgressBar

class CustomToastSetTimerInlinedLetLambda3 internal constructor(private val bar: ProgressBar,
                                                                private val toast: CustomToast
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (!toast.permanent) {
            toast.showToast(false)
            toast.closeCallback?.callback()
        }
        return
    }
}
