/*
 * Fades the bottom navigation container and the sliding QR scanner to each animated value. The
 * first time the value drops below 0.9, it waits two seconds and then starts the navigation icon
 * animation and the bar colouring.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.os.Handler

internal class SlitteActivityAnimateMainLayoutAlphaClosure(private val activity: SlitteActivity) : ValueAnimator.AnimatorUpdateListener {


    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value: Float = animation.animatedValue as Float

        activity.rlBottomNavigationViewContainer?.alpha = value
        activity.slidingQRScannerLayout?.alpha = value

        // The activity's animationStarted flag keeps this to a single trigger. For example, 0.95
        // does nothing, and 0.5 with the flag unset posts the delayed work and sets the flag.
        if (value >= 0.9f || activity.animationStarted) {
            // do nothing
        } else {
            activity.animationStarted = true
            Handler().postDelayed({
                if (activity.customBottomNavigationView != null) {
                    if (activity.customBottomNavigationView?.getMenuItemAt(0)?.icon != null) {
                        activity.animateChaynsAPNG(true)
                        SlitteApp.setNavigationBarColor(activity, SlitteApp.isDarkModeOn(activity))
                    }
                }
            }, 2000)
        }
    }


}
