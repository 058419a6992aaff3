/*
 * Applies each animated value as the QR scanner layout's background colour on the UI thread.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator

internal class HideFirstImageUpdateListener(private val slitteActivity: SlitteActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        slitteActivity.runOnUiThread {
            // The animator must produce Int colours, for example one made with ofArgb.
            slitteActivity.slidingQRScannerLayout?.setBackgroundColor(animator.animatedValue as Int)
        }
    }

}
