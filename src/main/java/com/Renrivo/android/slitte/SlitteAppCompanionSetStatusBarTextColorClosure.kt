/*
 * Runnable that sets status bar icon contrast on the activity's content view. For a dark bar it
 * takes the decor view's current flags and clears the light status bar bit. Otherwise it replaces
 * the flags with that bit alone.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.view.View

internal class SlitteAppCompanionSetStatusBarTextColorClosure(
        private val isDark: Boolean,

        private val activity: Activity,

        private val decorView: View) : Runnable {

    override fun run() {
        if (isDark) {
            val layout = activity.findViewById<View>(android.R.id.content)
            layout.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            val layout = activity.findViewById<View>(android.R.id.content)
            layout.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
