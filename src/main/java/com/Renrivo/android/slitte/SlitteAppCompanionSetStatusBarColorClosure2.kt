/*
 * Runnable that sets the given activity window's status bar color to the stored value.
 */
package com.Renrivo.android.slitte

import android.app.Activity

internal class SlitteAppCompanionSetStatusBarColorClosure2(
        private val activity: Activity,

        private val color: Int
) : Runnable {

    override fun run() {
        activity.window.statusBarColor = color
    }
}
