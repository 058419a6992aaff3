/*
 * Animation listener whose only action, at animation end, is calling startSlitteActivity(true,
 * null) on the outer closure's activity, so the next screen opens with the scale/slide transition.
 */
package com.Renrivo.android.slitte

import android.view.animation.Animation

class SlitteSplashScreenActivityOnCreateOnNextAnimListenerClosure1x1(private val outer: SlitteSplashScreenActivityOnCreateClosure) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {
        outer.activity.startSlitteActivity(true, null)
    }

    override fun onAnimationRepeat(animation: Animation) {

    }

}
