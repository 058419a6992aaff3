/*
 * Listens to the main layout's position animation. At start it makes the layout fully opaque, and
 * at end it triggers a screen-size recalculation. The navigation animator reference, height
 * reference and duration it receives are not read by these callbacks.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.ObjectAnimator
import android.widget.RelativeLayout
import java.util.concurrent.atomic.AtomicReference

class SlitteActivityAnimateMainLayoutPositionInlinedLetLambda1 internal constructor(val layout: RelativeLayout, val activity: SlitteActivity, val animTranslationNavigation: AtomicReference<ObjectAnimator?>, val height: AtomicReference<Int?>, val duration: Long)
    : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        activity.handleScreenSizeChanged(true, 0)
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {

        layout.alpha = 1.0f
    }


}
