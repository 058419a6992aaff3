/*
 * Fades a RelativeLayout by copying each animation frame's Float value into its alpha, posting
 * every change to the activity's UI thread.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.widget.LinearLayout
import android.widget.RelativeLayout

internal class FirstImageAlphaListener(private val layout: RelativeLayout, private val slitteActivity: SlitteActivity, private val animator: ValueAnimator, private val animDuration: Long, private val clickableView: LinearLayout?) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // The animator must produce floats, for example one made with ofFloat, or this cast
        // throws.
        val newAlpha = valueAnimator.animatedValue as Float
        slitteActivity.runOnUiThread { layout.alpha = newAlpha }
    }

}
