/*
 * One second after running, starts the navigation and slider translation animators, but only while
 * the QR scanner layout is still below full opacity.
 */
package com.Renrivo.android.slitte

import android.animation.ObjectAnimator
import android.os.Handler
import java.util.concurrent.atomic.AtomicReference

internal class SlitteActivityAnimateMainLayoutPositionClosure3(private val activity: SlitteActivity, private val animTranslationNavigation: AtomicReference<ObjectAnimator?>, private val animTranslationSlider: AtomicReference<ObjectAnimator?>): Runnable {
    override fun run() {
        Handler().postDelayed({
            if (activity.slidingQRScannerLayout?.alpha!! < 1.0f) {
                // Both references are read when the delay ends, so animators stored after posting
                // are still started, and an empty reference is skipped.
                val animator1: ObjectAnimator? = animTranslationNavigation.get()
                if (animator1 != null) {
                    animator1?.start()
                }
                val animator2: ObjectAnimator? = animTranslationSlider.get()
                if (animator2 != null) {
                    animator2?.start()
                }
            }
        }, 1000)
    }

}
