/*
 * Hides the activity's temporary background layout, reached through the listener passed in.
 */
package com.Renrivo.android.slitte

import android.view.View

internal class HideFirstImageEndRunnable(private val parent: HideFirstImageAnimationListener) : Runnable {
    override fun run() {
        parent.activity.rlTempBackground?.visibility = View.GONE
    }
}
