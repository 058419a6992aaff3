/*
 * Runs when a location's entry animation ends. It hides the wait cursor and picks the site color
 * mode from the current fragment. It then updates bottom navigation selection and status bar
 * colors, and schedules follow-up runnables. Fragment-dependent values change only when the
 * current fragment is a ChaynsLocationFragment. With any other fragment, the color mode keeps its
 * previous value unless the app is not a chayns app.
 */
package com.Renrivo.android.slitte

import android.os.Build
import android.os.Handler
import android.view.View

import androidx.fragment.app.Fragment

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.colors.ColorManager.MODE
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment

internal class LocationAnimationInEndRunnable(val activity: SlitteActivity) : Runnable {
    override fun run() {
        val fragment: Fragment? = activity.navigationManager?.currentFragment
        activity.hideWaitCursor()

        // deselect bottom navigation when a non-sticky location is open
        if (SlitteApp.isChaynsApp) {
            if (fragment is ChaynsLocationFragment
                && (!fragment.isStickyLocation)
            ) {
                activity.customBottomNavigationView?.clearSelection()
            }
        }

        // isDavidId3 marks a fragment whose tapp id equals the david3_tappid resource. That
        // fragment follows dark mode from the activity or the system, while others use their own
        // colorMode, defaulting to LIGHT.
        var isDavidId3: Boolean
        var isChaynsNow = false
        if (fragment is ChaynsLocationFragment) {
            isDavidId3 =
                fragment.fragmentTappId == activity.resources.getInteger(R.integer.david3_tappid)

            activity.chaynsSiteColorMode = if (isDavidId3) {
                if (activity.locationColorMode === MODE.DARK || SlitteApp.isDarkModeOn(
                        SlitteActivity.instance
                    )
                ) MODE.DARK else MODE.LIGHT
            } else {
                (fragment.colorMode ?: MODE.LIGHT)
            }

            activity.setChaynsSiteViewColor((fragment.chaynsSiteMainColor))
            // A sticky location leaves the bottom navigation selection alone below.
            isChaynsNow = (fragment.isStickyLocation)

            // The fragment is marked shown 500 ms later.
            Handler()
                .postDelayed(ShowLocationFragmentRunnable(fragment), 500)
        } else {
            isDavidId3 = false
        }

        if (activity.customBottomNavigationView != null && !isChaynsNow
        ) {
            // Selects the first tapp unless the current tab index is already 0.
            if (activity.customBottomNavigationView == null || activity.customBottomNavigationView?.currentTabIndex != 0
            ) {
                activity.customBottomNavigationView
                    ?.selectTapp(SlitteActivity.firstTappId)
            }
        }

        // Status bar color changes only on API 23 or higher, and only once both mode and view
        // color are known.
        if (Build.VERSION.SDK_INT >= 23 && activity.chaynsSiteColorMode != null && activity.chaynsSiteViewColor != null) {
            var tappBackground = activity.getTappBackground(
                    activity.chaynsSiteColorMode!!,
                    activity.chaynsSiteViewColor
                )

            // Outside the chayns app, the global tapp background replaces the site-derived one.
            if (!SlitteApp.isChaynsApp) {
                tappBackground = ColorManager.getINSTANCE().tappBackground
            }

            // The david3 fragment uses the activity's own status bar color instead of the tapp
            // background.
            if (isDavidId3) {
                activity.setStatusBarColor()
            } else {
                SlitteApp.setStatusBarColor(SlitteActivity.instance, tappBackground)
            }
        }
        // Outside the chayns app the global mode overrides the fragment's, so the text color below
        // follows it.
        if (!SlitteApp.isChaynsApp) {
            activity.chaynsSiteColorMode = ColorManager.getINSTANCE().mode
        }

        // The flag is true only for DARK mode; a null mode gives false.
        SlitteApp.setStatusBarTextColor(
            SlitteActivity.instance,
            activity.chaynsSiteColorMode != null && activity.chaynsSiteColorMode === MODE.DARK
        )

        // The QR scanner drag view is resized after 500 ms.
        Handler().postDelayed(ResizeQrScannerDragViewRunnable(this), 500)

        activity.navigationManager?.setShowLocation(true)

        // The info center is hidden only when the location fragment's view exists and is visible,
        // and its location is not sticky.
        if (activity.navigationManager?.chaynsLocationFragment?.view != null && activity.navigationManager?.chaynsLocationFragment?.view?.visibility == View.VISIBLE && activity.navigationManager?.chaynsLocationFragment != null && !activity.navigationManager?.chaynsLocationFragment!!.isStickyLocation) {
            activity.navigationManager?.hideInfoCenterFragment()
        }
    }
}
