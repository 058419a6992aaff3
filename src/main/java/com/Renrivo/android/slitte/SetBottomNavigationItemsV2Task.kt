package com.Renrivo.android.slitte

import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.manager.TabManager

/**
 * Fills the bottom bar with the tapps of the TabManager, then prepares the first start.
 */
internal class SetBottomNavigationItemsV2Task(val activity: SlitteActivity) : Runnable {
    override fun run() {
        // With no tabs, nothing changes.
        val tabs = TabManager.getINSTANCE().bottomNavigationTabs ?: return
        activity.bottomTabs = tabs
        if (activity.customBottomNavigationView != null) {
            activity.currentBottomTabs = tabs
            activity.customBottomNavigationView?.updateTabs()
        } else {
            // Without the custom bar, the standard bar is filled by the same closure that
            // setBottomTabBadges uses.
            SlitteActivitySetBottomNavigationItemsClosure2(activity, null).run()
        }
        activity.preLoadPageCheck.addAll(tabs.map { it.tappID })
        // Posted to the main looper, so the follow-up runs after this pass.
        Handler(Looper.getMainLooper()).post(SlitteActivitySetBottomNavigationItemsV2Closure1x1(this))
    }
}
