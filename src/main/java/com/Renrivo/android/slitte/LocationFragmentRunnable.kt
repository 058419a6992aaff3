/*
 * Opens or reuses the location fragment, choosing a path from whether the site view already exists
 * and whether the location is sticky. On the reuse path an existing location webview is resumed
 * and is then switched to a different location, given a selectTapp command, or loaded with the
 * external URL. If reuse does not happen, the navigation manager opens a fresh location fragment
 * and loads the external URL. Delayed follow-ups run in closure classes that receive this
 * runnable, so they can reach the activity and the bundle.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.renrivo.utilities.logger.Log

internal class LocationFragmentRunnable(private val slitteActivity: SlitteActivity, private val stickyLocation: Boolean, val bundle: Bundle) : Runnable {
    /**
     * Exposes the activity to the delayed closures created below, which receive this runnable
     * rather than the activity.
     */
    val activity: SlitteActivity get() = slitteActivity

    override fun run() {
        // Reuse is tried only when the site view exists and the location is not sticky; any other
        // case takes the else branch.
        if (slitteActivity.isChaynsSiteViewCreated && !stickyLocation) {
            val davidId = slitteActivity.resources.getInteger(R.integer.david3_tappid)
            val fragmentChaynsLocation = slitteActivity.navigationManager?.chaynsLocationFragment
            // set when the already existing location webview could be reused
            var locationReused = false
            // A fragment already showing the davidId tapp skips reuse and is reopened below. The
            // let also needs an existing webview, so a null manager or fragment leaves
            // locationReused false.
            if (slitteActivity.navigationManager == null || fragmentChaynsLocation == null || fragmentChaynsLocation.fragmentTappId != davidId) {
                slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.let {
                    slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.onResume()
                    slitteActivity.setChaynsWebviewSettings()
                    if (slitteActivity.navigationManager?.chaynsLocationFragment == null) {
                        slitteActivity.centerIcon = slitteActivity.centerIcon
                    } else {
                        // Takes the fragment's centre icon only for a non-sticky fragment, keeping
                        // the activity's own icon when the fragment has none.
                        if (slitteActivity.navigationManager?.chaynsLocationFragment?.isStickyLocation == false)
                            slitteActivity.centerIcon = slitteActivity.navigationManager?.chaynsLocationFragment?.centerIcon ?: slitteActivity.centerIcon
                    }

                    // When SlitteApp.isChaynsApp() is false, a different location is opened in a
                    // custom tab instead of the webview.
                    if (slitteActivity.differentLocation) {
                        if (SlitteApp.isChaynsApp()) {
                            slitteActivity.getChaynsViewIcon(slitteActivity.currentSiteId)
                            slitteActivity.onLocationAnimationInEnd()
                            // Blanks the webview and clears lastVisitedUrl before the closure
                            // posted 1000 ms later runs.
                            slitteActivity.navigationManager?.chaynsLocationFragment?.webView?.loadUrl("about:blank")
                            slitteActivity.lastVisitedUrl = null
                            bundle.putString("BUNDLE_CUSTOM_DOMAIN", "")
                            Handler().postDelayed(SlitteActivityHandleLocationFragmentClosure1x1(this), 1000)
                            slitteActivity.centerIcon?.visibility = View.VISIBLE
                        } else
                            SlitteApp.openCustomTabIntent(slitteActivity, true, slitteActivity.externalUrl)
                    } else {
                        slitteActivity.centerIcon?.visibility = View.GONE

                        slitteActivity.lastVisitedUrl = null
                        // With a TAPP_ID the current page is kept and a selectTapp script is
                        // queued instead of loading the URL.
                        val tappIdStr = bundle.getString("TAPP_ID")
                        if (!TextUtils.isEmpty(tappIdStr)) {
                            try {
                                // Example: tappIdStr 42 and additionParam x give
                                // window.chayns.selectTapp({"id":42}, "x"); the id goes in
                                // unquoted, so a non-numeric string yields invalid script.
                                val command = String.format("window.chayns.selectTapp({\"id\":%s}, \"%s\")", tappIdStr, slitteActivity.additionParam)
                                // The closure receives the script and runs 2000 ms later.
                                Handler().postDelayed(SlitteActivityHandleLocationFragmentClosure1x2(this, command), 2000)
                            } catch (e: Exception) {
                                Log.e(SlitteActivity.TAG, e, "handleLocationFragment: String.format")
                            }
                        } else {
                            bundle.putString("BUNDLE_CUSTOM_DOMAIN", "")
                            slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                                    ?: "", slitteActivity.additionParam, bundle)
                        }
                        slitteActivity.onLocationAnimationInEnd()
                    }
                    // Shows the reused fragment under firstTappId; locationReused then stops the
                    // fresh open below from also running.
                    slitteActivity.navigationManager?.showHideChaynsLocationFragment(SlitteActivity.firstTappId, true)
                    locationReused = true
                }
            }
            // Runs when reuse was skipped or no webview existed: opens the location, hides the
            // logo, then loads the external URL, using an empty string when it is null.
            if (!locationReused) {
                slitteActivity.navigationManager?.openChaynsLocation(bundle, true)
                slitteActivity.hideChaynsLogo()
                slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                        ?: "", slitteActivity.additionParam, bundle)
            }
        } else {
            // Before the location replaces a NewURLFragment, its web view is told the tapp is
            // being left.
            if (slitteActivity.navigationManager?.currentFragment is NewURLFragment) {
                (slitteActivity.navigationManager?.currentFragment as NewURLFragment?)?.webView?.chaynsWebView?.tappVisibilityChanged("onLeave")
            }
            // Records firstTappId as the last selected tapp before opening the location.
            slitteActivity.navigationManager?.lastSelectedTappId = SlitteActivity.firstTappId
            slitteActivity.navigationManager?.openChaynsLocation(bundle, true)
            slitteActivity.hideChaynsLogo()
            slitteActivity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(slitteActivity.externalUrl
                    ?: "", slitteActivity.additionParam, bundle)
            // Same centre-icon choice as on the reuse path, made after the fresh load.
            if (slitteActivity.navigationManager?.chaynsLocationFragment == null) {
                slitteActivity.centerIcon = slitteActivity.centerIcon
            } else {
                if (slitteActivity.navigationManager?.chaynsLocationFragment?.isStickyLocation == false)
                    slitteActivity.centerIcon = slitteActivity.navigationManager?.chaynsLocationFragment?.centerIcon ?: slitteActivity.centerIcon
            }
        }
        // Every path ends by restoring full opacity on the bottom navigation container and the QR
        // scanner layout.
        slitteActivity.rlBottomNavigationViewContainer?.setAlpha(1f)
        slitteActivity.slidingQRScannerLayout?.setAlpha(1f)
    }
}
