/*
 * Asks the activity, reached through the parent closure, to set the base64-encoded icon on the
 * bottom menu item at finalPos.
 */
package com.Renrivo.android.slitte

internal class SlitteActivitySetBottomNavigationItemsClosure2x1(private val parent: SlitteActivitySetBottomNavigationItemsClosure2, private val iconBase64: String?, private val finalPos: Int) : Runnable {
    override fun run() {
        parent.activity.setBottomMenuItemBase64(iconBase64, finalPos)
    }
}
