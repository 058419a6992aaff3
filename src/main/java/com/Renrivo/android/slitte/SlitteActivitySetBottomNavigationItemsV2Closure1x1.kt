package com.Renrivo.android.slitte

import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences

/**
 * Does its work once per process, because isFirstStart is cleared on the first run.
 */
internal class SlitteActivitySetBottomNavigationItemsV2Closure1x1(private val outer: SetBottomNavigationItemsV2Task) : Runnable {
    override fun run() {
        //On Start we need to prepare the SlitteActivity with all availible Tapps
        if (SlitteActivity.isFirstStart) {
            //Reset flag
            SlitteActivity.isFirstStart = false

            //Lets prepare
            var currentPageId = TabManager.getINSTANCE().currentTappId

            // A tab id from the intent overrides the current tappId. It is cleared right after so
            // later runs do not reuse it.
            if (outer.activity.intentTabId != null) {
                currentPageId = outer.activity.intentTabId!!
            }

            //Reset
            outer.activity.intentTabId = null

            // Preloaded indices are 1..4, or 1..5 when the preference is set. Index 0 is never
            // preloaded, and with the preference index 1 is skipped too. For example, with 6 tabs:
            // indices 1–4 without it, 2–5 with it.
            var lastTabIndex = 4
            val chaynsDavidAvailible =
                Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_DAVID3_AVAILABLE",
                    false
                )
            if (chaynsDavidAvailible) {
                lastTabIndex = 5
            }

            //Prepare tabs
            if (outer.activity.currentBottomTabs != null) {
                outer.activity.currentBottomTabs!!.forEachIndexed { i, tab ->
                    var shouldBePreloaded = i in 1..lastTabIndex && !(i == 1 && chaynsDavidAvailible)

                    if (shouldBePreloaded) {
                        outer.activity.navigationManager?.setFragmentNew(tab.tappID, false)
                        // false marks the page as not yet loaded, and the delayed check below
                        // reloads it.
                        outer.activity.preLoadPagesStatus[tab.tappID] = false
                    }
                }
            }

            //create the timer to preload all pages
            Handler().postDelayed(object : Runnable {
                // Runs once after 8 s and is not rescheduled. If the first tapp is not marked
                // loaded by then, nothing is reloaded.
                override fun run() {
                    //only continue when the first tapp is marked as loaded
                    if (outer.activity.preLoadPagesStatus[SlitteActivity.firstTappId] == true) {
                        //iterate through all tapps now
                        outer.activity.currentBottomTabs?.forEachIndexed { i, tab ->
                            if (i in 1..lastTabIndex && !(i == 1 && chaynsDavidAvailible)) {
                                //this is a valid tab. now recheck
                                if (outer.activity.preLoadPageCheck.contains(tab.tappID)) {
                                    //should be loaded, is it already?
                                    if (outer.activity.preLoadPagesStatus[tab.tappID] == false) {
                                        //load the page
                                        val fragment = outer.activity.navigationManager?.getFragmentById(tab.tappID)
                                        // Only NewURLFragment pages are loaded here. Other
                                        // fragment types are left as they are.
                                        if (fragment is NewURLFragment) {
                                            fragment.webView?.loadUrl(tab.url)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },8000)

            //check wheter we need to set "de" domain
            if (outer.activity.chaynsDeRedirectAction != null) {
                //call action redirect
                Handler(Looper.getMainLooper()).postDelayed(outer.activity.chaynsDeRedirectAction!!, 1000)
            } else {
                //Try to switch tab
                Handler().postDelayed(object : Runnable {
                    // Runs only when no redirect action is set. The redirect replaces this tab
                    // switch.
                    override fun run() {
                        outer.activity.navigationManager?.showHideChaynsLocationFragment(currentPageId, true)

                        outer.activity.navigationManager?.setFragmentNew(currentPageId, true)

                        //check if we want to open the first tapp
                        if (currentPageId == SlitteActivity.firstTappId) {
                            outer.activity.selectFirstTapp()
                        } else {
                            //now, select the tapp
                            outer.activity.onSelectTabEvent(OnSelectTapEvent(currentPageId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                        }

                        // currentTappId is updated only after the tab has been switched.
                        TabManager.getINSTANCE().currentTappId = currentPageId
                    }
                }, 300)
            }
        }
    }
}
