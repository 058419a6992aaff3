/*
 * Runnable that clears the translucent status bar flag from the given activity's window when run.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.view.WindowManager

internal class SlitteAppCompanionSetStatusBarColorClosure(
        private val activity: Activity
) : Runnable {
    override fun run() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}
