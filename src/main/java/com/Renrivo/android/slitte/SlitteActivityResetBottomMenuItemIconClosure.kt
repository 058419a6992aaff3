/*
 * Shows the title image and hides the icon container of a bottom menu item again; either view may
 * be null, and any exception is only printed.
 */
package com.Renrivo.android.slitte

import android.view.View
import android.widget.ImageView

internal class SlitteActivityResetBottomMenuItemIconClosure(private val itemTitle: ImageView?, private val rlMenuItemIcon: View?) : Runnable {
    override fun run() {
        try {
            itemTitle?.visibility = View.VISIBLE
            rlMenuItemIcon?.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
