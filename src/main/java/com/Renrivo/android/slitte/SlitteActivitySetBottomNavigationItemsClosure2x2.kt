/*
 * Passes an icon URL to the activity, reached through the parent closure, for the bottom menu item
 * at finalPos.
 */
package com.Renrivo.android.slitte

internal class SlitteActivitySetBottomNavigationItemsClosure2x2(private val parent: SlitteActivitySetBottomNavigationItemsClosure2, private val iconUrl: String?, private val finalPos: Int) : Runnable {
    override fun run() {
        parent.activity.setBottomMenuItemUrl(iconUrl, finalPos)
    }
}
