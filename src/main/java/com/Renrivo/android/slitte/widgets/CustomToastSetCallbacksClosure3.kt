/*
 * Runnable that gives the toast's link view, if there is one, a click listener that runs the link
 * callback first and then closes the toast.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View

internal class CustomToastSetCallbacksClosure3(private val toast: CustomToast) : Runnable {
    override fun run() {
        // no link view => don't set the listener
        toast.linkView?.setOnClickListener(View.OnClickListener {
            toast.linkCallback?.callback()
            toast.closeImmediately()
        })
        return
    }
}
