/*
 * Runnable that hides the progress timer text by setting it GONE when run.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View
import android.widget.TextView

internal class CustomToastSetProgressTimerTextColorClosure1x1(private val textView: TextView) : Runnable {
    override fun run() {
        textView.visibility = View.GONE
        return
    }
}
