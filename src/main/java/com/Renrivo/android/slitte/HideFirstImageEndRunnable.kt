package com.Renrivo.android.slitte

import android.view.View

internal class HideFirstImageEndRunnable(private val parent: HideFirstImageAnimatorListener) : Runnable {
    override fun run() {
        parent.slitteActivity.rlTempBackground?.visibility = View.GONE
    }
}
