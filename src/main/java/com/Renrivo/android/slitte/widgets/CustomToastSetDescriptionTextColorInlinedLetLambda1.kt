/*
 * Runnable that applies a single text color to the description text view when run; it changes
 * nothing else, such as visibility or text.
 */
package com.Renrivo.android.slitte.widgets

import android.widget.TextView

internal class CustomToastSetDescriptionTextColorInlinedLetLambda1(private val textView: TextView,
                                                                   private val toast: CustomToast,
                                                                   private val textColor: Int
) : Runnable {
    override fun run() {
        textView.setTextColor(textColor)
        return
    }
}
