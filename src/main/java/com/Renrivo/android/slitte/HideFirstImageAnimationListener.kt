package com.Renrivo.android.slitte

import android.view.animation.Animation

class HideFirstImageAnimationListener(private val activity: SlitteActivity) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        activity.runOnUiThread(HideFirstImageAnimationEndRunnable(this))
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
