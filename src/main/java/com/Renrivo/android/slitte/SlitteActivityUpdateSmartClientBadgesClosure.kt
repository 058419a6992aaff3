/*
 * Runnable that sets the given badge text on a bottom navigation tab when run, and does nothing
 * when the tab is null.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem

internal class SlitteActivityUpdateSmartClientBadgesClosure(private val smartclientTab: CustomBottomNavigationMenuItem?, private val badgesText: String?) : Runnable {
    override fun run() {
        smartclientTab?.setBadge(badgesText)
    }
}
