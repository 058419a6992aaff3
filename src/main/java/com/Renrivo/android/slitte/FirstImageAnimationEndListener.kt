/*
 * Reacts only to the end of an animation by hiding the optional clickable view; start, repeat and
 * cancel are ignored.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout

class FirstImageAnimationEndListener(private val slitteActivity: SlitteActivity, private val animator: ValueAnimator, private val animDuration: Long, private val clickableView: LinearLayout?) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // Android also calls onAnimationEnd after a cancel, so a cancelled animation hides the
        // view too; a null clickableView does nothing.
        slitteActivity.runOnUiThread { clickableView?.visibility = View.GONE }
    }

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}

}
