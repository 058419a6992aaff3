/*
 * Runnable that hides the progress timer bar by setting it GONE when run.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View
import android.widget.ProgressBar

internal class CustomToastSetProgressTimerColorClosure1x1(private val bar: ProgressBar) : Runnable {
    override fun run() {
        bar.visibility = View.GONE
        return
    }
}
