/*
 * Closes whichever toast the atomic reference holds when run; a null reference makes it a no-op.
 */
package com.Renrivo.android.slitte.widgets

import java.util.concurrent.atomic.AtomicReference

internal class CustomToastCompanionDestroyToastClosure(private val toast: AtomicReference<CustomToast?>) : Runnable {
    override fun run() {
        toast.get()?.closeImmediately()
        return
    }
}
