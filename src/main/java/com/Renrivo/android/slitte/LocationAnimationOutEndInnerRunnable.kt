/*
 * Resets the activity after the location view's exit animation and runs on the UI thread via
 * SlitteActivityOnLocationAnimationOutEndClosure. It clears the site id and any location-only
 * state, reselects a navigation tab, restores the status bar and resets the QR scanner panel.
 */
package com.Renrivo.android.slitte

import android.os.Build
import com.Renrivo.android.slitte.manager.TabManager

internal class LocationAnimationOutEndInnerRunnable(private val parent: SlitteActivityOnLocationAnimationOutEndClosure) : Runnable {
    override fun run() {
        with(parent.activity) {
            currentSiteId = null
            if (navigationManager?.isShowLocation == true) {
                centerIcon?.setImageDrawable(null)
                externalUrl = null
                startBleServer(false, null, scanBleCallback)
                customBottomNavigationView?.refreshSelection()
            }

            // When TabManager's current tapp differs from the first tapp, it is reselected by id;
            // otherwise selection falls back to index 0.
            if (TabManager.getINSTANCE().currentTappId != SlitteActivity.firstTappId) {
                customBottomNavigationView?.selectTapp(TabManager.getINSTANCE().currentTappId)
            } else {
                customBottomNavigationView?.setSelectionIndex(0)
            }

            // From API 23 on, the app status bar color is restored only when no location fragment
            // is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (navigationManager?.chaynsLocationFragment == null) {
                    SlitteApp.setStatusBarColor(this, SlitteApp.chaynsAppStatusbarColor)
                }
            }

            if (SlitteApp.isChaynsApp) {
                slidingQRScannerLayout?.qrScannerDialog?.resizeDragView(true)
                slidingQRScannerLayout?.qrScannerDialog?.setToggleSwitch()
                lastVisitedUrl = null
            }
        }
    }
}
