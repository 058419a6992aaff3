/*
 * Runnable that starts the given ObjectAnimator, so the start can be posted or delayed.
 */
package com.Renrivo.android.slitte

import android.animation.ObjectAnimator

internal class SlitteActivityShowHideErrorHeaderClosure2x2(private val animTranslation: ObjectAnimator) : Runnable {
    override fun run() {
        animTranslation.start()
    }
}
