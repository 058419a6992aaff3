/*
 * Runnable that sets the progress timer text color before making that text view visible, so the
 * text never appears in its old color.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View
import android.widget.TextView

internal class CustomToastSetProgressTimerTextColorInlinedLetLambda1(private val textView: TextView,
                                                                     private val toast: CustomToast,
                                                                     private val color: Int) : Runnable {
    override fun run() {
        textView.setTextColor(color)
        textView.visibility = View.VISIBLE
        return
    }
}
