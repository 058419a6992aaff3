/*
 * Rebuilds the tab list. The TabManager instance turns the activity's tabs and the given items
 * into an adapter, which replaces the activity's nListViewAdapter. isInit is passed through
 * unchanged.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.nlevellist.NLevelItem

import com.Renrivo.android.slitte.manager.TabManager

internal class LoadTabsRunnable(
    private val activity: SlitteActivity,
    private val tabItems: MutableList<NLevelItem>,
    private val isInit: Boolean
) : Runnable {
    override fun run() {
        activity.nListViewAdapter = TabManager.getINSTANCE().tabsToListView(
            activity, activity.alAllTabs,
            activity.tabsListView, tabItems,
            activity.inflater, isInit
        )
    }
}
