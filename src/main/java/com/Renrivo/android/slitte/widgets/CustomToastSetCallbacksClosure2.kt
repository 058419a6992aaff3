package com.Renrivo.android.slitte.widgets

import android.view.View

internal class CustomToastSetCallbacksClosure2(private val toast: CustomToast) : Runnable {
    override fun run() {
        // no cancel view => don't set the listener
        toast.cancelView?.setOnClickListener(View.OnClickListener {
            // Tapping the cancel view closes the toast at once.
            toast.closeImmediately()
        })
        return
    }
}
