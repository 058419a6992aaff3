/*
 * One second after running, restarts the given alpha animator if the QR scanner is not fully
 * opaque, and in either case recalculates the activity's screen size.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.os.Handler

internal class SlitteActivityAnimateMainLayoutAlphaClosure2(private val activity: SlitteActivity, private val animator: ValueAnimator): Runnable {
    override fun run() {
        // Handler() uses the calling thread's looper, so the delayed block runs on that thread.
        Handler().postDelayed({
            if (activity.slidingQRScannerLayout?.alpha!! < 1.0f) {
                animator.start()
            }
            activity.handleScreenSizeChanged(true, 0)
        }, 1000)
    }

}
