/*
 * Reacts only to the end of an animation, posting a HideFirstImageEndRunnable built with this
 * listener to the UI thread. Start and repeat are ignored.
 */
package com.Renrivo.android.slitte

import android.view.animation.Animation

class HideFirstImageAnimationListener(val activity: SlitteActivity) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        activity.runOnUiThread(HideFirstImageEndRunnable(this))
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
