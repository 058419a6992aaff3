/*
 * Runnable that writes the built spannable into the description text view and the second spannable
 * into the toast's fake text view, when that view exists. It then waits for each view's next
 * pre-draw pass to read its line count. Each pass stores its count on the toast and calls
 * setLinkText, so setLinkText runs once per view, each time with the counts stored so far.
 */
package com.Renrivo.android.slitte.widgets

import android.text.SpannableStringBuilder
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener

internal class CustomToastSetDescriptionInlinedLetLambda1(private val params: LinearLayout.LayoutParams?,
                                                          private val textView: TextView,
                                                          private val spannable: SpannableStringBuilder,
                                                          private val fakeSpannable: SpannableStringBuilder,
                                                          private val toast: CustomToast,
                                                          private val title: String?,
                                                          private val description: String?,
                                                          private val linkText: String?
) : Runnable {

    override fun run() {
        if (params != null) textView.layoutParams = params
        textView.text = spannable
        // no fake text view => don't set the fake text
        toast.fakeTextView?.text = fakeSpannable

        // Line counts are only correct after layout, which is why they are read in a one-shot
        // pre-draw listener rather than right after setting the text.
        OneShotPreDrawListener.add(textView, Runnable {
            toast.lineCount = textView.lineCount
            toast.setLinkText(linkText)
        })

        // no fake text view => don't go to setLinkText
        toast.fakeTextView?.let { fakeView ->
            OneShotPreDrawListener.add(fakeView, Runnable {
                toast.lineCountFake = fakeView.lineCount
                toast.setLinkText(linkText)
            })
        }
        return
    }
}
