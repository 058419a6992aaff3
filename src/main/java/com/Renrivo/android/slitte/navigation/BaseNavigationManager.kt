/*
 * Maps tapp IDs to fragments and routes activity lifecycle events, back presses, scanner results
 * and tapp switches to the web view of the currently selected fragment. Subclasses supply fragment
 * storage and the location-fragment handling through the abstract members. The base class keeps
 * lastSelectedTappId as shared state, and most methods resolve the current fragment by passing it
 * to getFragmentNew. A tapp switch runs from selectTapp into onPageSelectedNew, which updates that
 * id and then notifies the OnPageChanged listener. The companion holds a lazily built singleton
 * that clearINSTANCE resets.
 */
package com.Renrivo.android.slitte.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import java.util.ArrayList

abstract class BaseNavigationManager {
    /**
     * Key that most methods here pass to getFragmentNew to find the current fragment; within this
     * class it is reassigned only by closeChaynsLocation and onPageSelectedNew, but it is public,
     * so callers can set it too.
     */
    var lastSelectedTappId = 0
    /**
     * Listener told about tapp switches; while it is null, switches still happen but nobody is
     * notified.
     */
    protected var onPageChanged: OnPageChanged? = null

    /**
     * Callers in this class pass the new tapp's fragment as _current, the previous tapp's fragment
     * as _last, the new tapp id as _lastPosition and the previous id as _currentPosition.
     */
    interface OnPageChanged {
        fun onPageChanged(_current: Fragment, _last: Fragment?, _lastPosition: Int, _currentPosition: Int)
    }

    abstract fun setFragmentsColorMode()

    abstract fun update(_tabs: ArrayList<TabGroup>?)

    abstract fun init(aActivity: AppCompatActivity, aContainer: Int, _onPageChangeListener: OnPageChanged?)

    abstract fun hideInfoCenterFragment()

    abstract fun getFragmentById(aId: Int): Fragment?

    protected abstract fun getFragmentNew(aId: Int): Fragment?

    abstract val chaynsLocationFragment: ChaynsLocationFragment?

    abstract val isChaynsLocationFragmentCreated: Boolean

    abstract fun setChaynsLocationFragment(aAppData: Bundle, _show: Boolean): Fragment?

    abstract fun setChaynsStickyLocationFragment(aAppData: Bundle, _show: Boolean): Fragment?

    abstract fun setFragmentNew(aId: Int, findTappGroup: Boolean): Fragment?

    abstract fun detachFragment(_fragment: Fragment?)

    protected abstract fun reattachFragment(_fragment: Fragment?)

    abstract fun showFragment(_fragment: Fragment?)

    abstract fun clearAllFragments()

    abstract val allFragments: List<Fragment>

    abstract fun removeFragment(_index: Int)

    abstract val fragmentsList: SparseArray<Fragment>?

    abstract val rootView: View?

    abstract val infoCenterTappId: Int

    abstract fun createChaynsLocation(_bundle: Bundle): Fragment

    abstract val chaynsCodesWebView: ChaynsCodesWebView?

    abstract fun closeChaynsLocationFragment(_tappID: Int): Fragment?

    abstract fun showHideChaynsLocationFragment(aTappID: Int, _showLocation: Boolean)

    abstract val openChaynsLocationFragment: ChaynsLocationFragment?

    abstract val isShowLocation: Boolean

    abstract fun setShowLocation(show: Boolean)

    /**
     * Only resets the companion singleton, so the next getINSTANCE call reads the settings again
     * and reassigns the instance.
     */
    fun clearINSTANCE() {
        INSTANCE = null
    }

    /**
     * Has an effect only when the current fragment is a NewURLFragment that has a web view; any
     * other fragment type, or none at all, is ignored.
     */
    fun onResume() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.webView != null) {
                fragment.webView!!.facebookReload()
            }
        }
    }

    /**
     * Signals focus to the page and restarts the web view timers; it does nothing unless the
     * current fragment is a NewURLFragment with a web view.
     */
    fun onRestart() {
        if (getFragmentNew(lastSelectedTappId) is NewURLFragment) {
            val fragment = getFragmentNew(lastSelectedTappId) as NewURLFragment?
            if (fragment!!.webView != null) {
                fragment.webView!!.chaynsWebView.tappVisibilityChanged("onFocus")
                fragment.webView!!.resumeTimers()
            }
        }
    }

    /**
     * Live geolocation is stopped, and its GEO_LOCATION callback removed, only while GPS scanning
     * is active, so nothing is left polling location while the app is in the background.
     */
    fun onBackground() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val webview = fragment as NewURLFragment
            if (webview.webView != null) {
                if (webview.webView!!.chaynsWebView.isGPSScanning) {
                    webview.webView!!.chaynsWebView.stopLiveGeoLocation()

                    webview.webView!!.chaynsWebView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
                }
            }
        }
    }

    /**
     * Runs in two steps: a NewURLFragment's web view is signalled and its Tab is flagged to load
     * on first show; then, for any fragment carrying a Tab argument, its tappID is stored under
     * PREF_LAST_SELECTED_TAPP.
     */
    fun onStop() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val webview = fragment as NewURLFragment
            if (webview.webView != null) {
                webview.webView!!.chaynsWebView.tappVisibilityChanged()
                var tab = if (fragment.getArguments() != null) fragment.getArguments()!!.getParcelable<Tab>("TAB_ARGS_PARCEL") else null
                if (tab != null) {
                    tab.setLoadOnFirstShow(true)
                    val data = Bundle()
                    // Putting the modified Tab back under the same key means later reads of the
                    // arguments return the Tab with the flag set.
                    data.putParcelable("TAB_ARGS_PARCEL", tab)
                    if (fragment.getArguments() != null) fragment.getArguments()!!.putAll(data)
                }
            }
        }

        // remember the last selected tapp
        if (fragment != null) {
            val tab = if (fragment.getArguments() != null) fragment.getArguments()!!.getParcelable<Tab>("TAB_ARGS_PARCEL") else null
            if (tab != null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_LAST_SELECTED_TAPP", tab.tappID)
            }
        }
    }

    /**
     * Acts only when the web view is still attached to a window; it clears isUrlLoaded and sets
     * loadOnFirstShow so the tapp reloads when it is shown again.
     */
    fun onDestroy() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val newsUrlFragment = fragment as NewURLFragment
            if (newsUrlFragment.webView != null && newsUrlFragment.webView!!.isAttachedToWindow) {
                var tab = if (newsUrlFragment.getArguments() != null) newsUrlFragment.getArguments()!!.getParcelable<Tab>("TAB_ARGS_PARCEL") else null
                if (tab != null) {
                    tab.isUrlLoaded = false
                    tab.setLoadOnFirstShow(true)
                }
                newsUrlFragment.webView!!.chaynsWebView.tappVisibilityChanged("onFocus")
                newsUrlFragment.webView!!.resumeTimers()
            }
        }
    }

    /**
     * Sends a scanner result to chaynsCodesWebView and does nothing if that view is null; a null
     * intent or one with neither extra goes to the last branch.
     */
    fun onActivityResult(intent: Intent?) {
        val chaynsCodesWebView = chaynsCodesWebView
        chaynsCodesWebView?.apply {
            if (intent?.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) == true) {
                // The geolocation extra is optional, so a QR result without it is passed on with a
                // null location.
                val geoLocation = if (intent.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                    intent.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) as RequestGeoLocationCall.GeoLocation
                } else null
                fireQRCodeResult(intent.getStringExtra(CameraActivity.INTENT_QR_CODE_RESULT), geoLocation)
            } else if (intent?.hasExtra("INTENT_CC_ACTION_RESULT") == true) {
                // A CC action result arrives as a JSON string; Gson parses it into a JsonElement,
                // which is wrapped before being handed to the web view.
                fireQRCodeResult(CCAction.CCActionResultWrapper(BaseUtil.gson.fromJson(intent.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement::class.java)))
            } else {
                // An explicit null result is sent so the waiting page learns that no code was
                // scanned.
                fireQRCodeResult(null, null)
            }
        }
    }

    /**
     * Clears the web view's QR scanner callback only when the current fragment is a NewURLFragment
     * that has a web view.
     */
    fun clearQRScannerCallback() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val newsUrlFragment = fragment as NewURLFragment
            if (newsUrlFragment.webView != null) newsUrlFragment.webView!!.clearQRScannerCallback()
        }
    }

    /**
     * try to go back in the webview history
     *
     * @return true if the webview has gone back in his history, or false if there's no history to go back to anymore.
     */
    fun onBackPressed(): Boolean {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val newsUrlFragment = fragment as NewURLFragment
            // Only a web view that is a ChaynsWebView counts; for any other view the method
            // returns false, so the caller can handle the back press itself.
            if (newsUrlFragment.webView != null && newsUrlFragment.webView is ChaynsWebView) {
                if (newsUrlFragment.webView != null && newsUrlFragment.webView!!.canGoBack()) {
                    newsUrlFragment.webView!!.goBack()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Delegates to the subclass and discards the fragment it returns.
     */
    fun openChaynsLocation(aData: Bundle, _show: Boolean) {
        setChaynsLocationFragment(aData, _show)
    }

    /**
     * Closes the location view and makes aTappId the selected tapp. The camera, screen-recording
     * and tab-position resets run before the tapp is looked up, so they stay applied even when the
     * method returns early.
     */
    fun closeChaynsLocation(aTappId: Int) {
        // The previous id is captured here because it is overwritten below, and the listener still
        // has to receive it.
        val lastSelectedTapp = lastSelectedTappId

        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted) {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
            // Passes false here, while selectTapp passes true when it stops the preview during a
            // tapp switch.
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(false)
        }

        if (SlitteApp.isChaynsApp) ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(null)

        SlitteActivity.getInstance()?.selectedTabPosition = 0

        // The tapp is looked up in TabManager first, then among the bottom toolbar tabs.
        var tappFromService = TabManager.getINSTANCE().getTapp(aTappId)
        if (tappFromService == null)  // no success so far, attempt to search for position in the toolbar
        {
            tappFromService = SlitteActivity.getInstance()?.getBottomTabById(aTappId)
        }

        // An unknown tapp stops the method here, leaving lastSelectedTappId unchanged and sending
        // no notification.
        if (tappFromService == null) {
            return
        }

        if (SlitteApp.isChaynsApp) {
            SlitteActivity.getInstance()?.setToolbarBackgroundColor(true)
        }

        WebDialog.getInstance()?.setWebViewDialogServerUrl()

        lastSelectedTappId = aTappId

        // The fragment returned by closing the location view is preferred; getFragmentNew is the
        // fallback.
        var fragmentLastTapp: Fragment? = closeChaynsLocationFragment(aTappId)
        if (fragmentLastTapp == null) fragmentLastTapp = getFragmentNew(aTappId)

        val fragmentNewTapp = getFragmentNew(lastSelectedTapp)

        if (fragmentLastTapp != null && onPageChanged != null) {
            onPageChanged!!.onPageChanged(fragmentLastTapp, fragmentNewTapp, lastSelectedTappId,
                    lastSelectedTapp)
        }
    }

    /**
     * Main entry for a tapp switch. It stops the camera if needed, finds the page fragment,
     * toggles the location view for the first tapp of the general group, then loads, reloads or
     * hands the URL to a tapp action. Every path that gets past the null check ends in
     * onPageSelectedNew, except the location-showing return.
     */
    fun selectTapp(aTapp: Tab?, _paramsUrl: String?, aForceReload: Boolean) {
        if (aTapp == null) return

        // stop a running camera preview when switching the tapp
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted) {
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.isChaynsSiteViewVisible) {
                TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
                TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true)
            } else {
                // When the site view is not visible, the preview is stopped only for the two tapp
                // IDs listed here.
                if (aTapp.tappID == -2 || aTapp.tappID == 394940) {
                    TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
                    TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true)
                }
            }
        }

        // one page for every tapp where the app is not the chayns app (setFragmentNew): the chosen tapp goes to that page
        val pageTappId = if (SlitteApp.isChaynsApp) aTapp.tappID else SlitteActivity.firstTappId
        var aFragment = getFragmentNew(pageTappId)
        // Without a NewURLFragment or a web view there is nothing to load, so only the page switch
        // is done.
        if (aFragment !is NewURLFragment) {
            onPageSelectedNew(pageTappId)
            return
        }
        val webView = (aFragment as NewURLFragment).webView
        if (webView == null) {
            onPageSelectedNew(pageTappId)
            return
        }
        // For the first tapp of the general group in the chayns app: if a location fragment
        // exists, it is closed when the site view is visible and the fragment is not sticky, and
        // the switch continues; otherwise it is shown and the method returns. If none exists yet,
        // showHideChaynsLocationFragment is called with false and the switch continues.
        if (SlitteApp.isChaynsApp && aTapp.tappID == TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.appContext!!.resources.getInteger(R.integer.general_group_tappid))?.tappID) {
            if (isChaynsLocationFragmentCreated) {
                if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.isChaynsSiteViewVisible && chaynsLocationFragment != null && !chaynsLocationFragment!!.isStickyLocation) {
                    closeChaynsLocation(aTapp.tappID)
                } else {
                    showHideChaynsLocationFragment(aTapp.tappID, true)
                    return
                }
            } else {
                showHideChaynsLocationFragment(aTapp.tappID, false)
            }
        }

        val url = webView.url
        // The callback clears itself before loading so it fires only once; the chayns app sets no
        // callback and only switches the page.
        if (url == null) {
            // the one page has not loaded the site yet (first start): it gets the chosen tapp once it has loaded
            if (!SlitteApp.isChaynsApp) webView.setWebviewLoadedCallback(Callback { webView.setWebviewLoadedCallback(null); webView.loadUrl(aTapp.url!!) })
            onPageSelectedNew(pageTappId)
            return
        }


        // Any non-null _paramsUrl counts as extras and forces a reload, even when aForceReload is
        // false.
        val hasExtras = _paramsUrl != null
        val forceReload = aForceReload || hasExtras
        webView.setAdditionalParams(_paramsUrl ?: "")

        try {
            val newLink = Uri.parse(webView.url)
            var params: String? = _paramsUrl
            // One leading separator is dropped, so "?a=2" or "&a=2" becomes "a=2".
            if ( _paramsUrl != null && (_paramsUrl.startsWith("?") || _paramsUrl.startsWith("&"))) {
                params = _paramsUrl.substring(1)
            }

            val tappURLBuilder = Uri.Builder()
            val executedTappAction = webView.executeTappActionCallBack(tappURLBuilder.scheme(newLink.scheme).authority(newLink.authority).path(newLink.path).encodedQuery(params).fragment(newLink.fragment).build())
            // If a tapp action handled the URI, the stored URL parameter for this tapp is removed
            // and nothing is reloaded; otherwise the force-reload flag is set for the next load.
            if(!executedTappAction) {
                webView.setForceReloadOnNextLoad(forceReload)
            } else {
                SlitteApp.removeTappURLParam(aTapp.tappID)
            }

            // The page is switched before loading, so the listener hears about the switch before
            // the new URL starts.
            onPageSelectedNew(pageTappId)
            if(!executedTappAction) {
                // A non-chayns app loads the chosen tapp's URL into the shared page; the chayns
                // app reloads only when parameters were passed.
                if (!SlitteApp.isChaynsApp) {
                    webView.loadUrl(aTapp.url!!)
                } else if (hasExtras) {
                    webView.reload()
                }
            }
        } catch (ex: Exception) {
            // A failure while parsing or building the URI still completes the page switch.
            onPageSelectedNew(pageTappId)
            ex.printStackTrace()
        }
    }

    /**
     * Records the previous id, resolves the tapp and returns without changing any state if it is
     * unknown. Otherwise it sets lastSelectedTappId, picks the fragments to report and notifies
     * the listener.
     */
    protected fun onPageSelectedNew(aTappID: Int) {
        val lastSelectedTapp = lastSelectedTappId
        var tapp = TabManager.getINSTANCE().getTapp(aTappID)
        if (tapp == null) tapp = SlitteActivity.getInstance()?.getBottomTabById(aTappID)

        if (tapp == null)
            return

        lastSelectedTappId = aTappID
        // In the chayns app the tapp's fragment is created or shown through setFragmentNew.
        // Otherwise the location fragment is reported as the current page, and getFragmentNew is
        // used when that is null.
        var fragmentLastTapp: Fragment? = if (SlitteApp.isChaynsApp) setFragmentNew(aTappID, true) else chaynsLocationFragment
        if (fragmentLastTapp == null) fragmentLastTapp = getFragmentNew(aTappID)

        val fragmentNewTapp = if (SlitteApp.isChaynsApp) getFragmentNew(lastSelectedTapp) else chaynsLocationFragment

        if (SlitteApp.isChaynsApp) {
            // For the first tapp of the general group, an existing location view is toggled,
            // closed if it is showing and shown if it is not, and the return skips the
            // notification below. closeChaynsLocation sends its own notification.
            if (tapp.tappID == TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.appContext!!.resources.getInteger(R.integer.general_group_tappid))?.tappID) {
                if (isChaynsLocationFragmentCreated) {
                    if (isShowLocation) {
                        closeChaynsLocation(tapp.tappID)
                    } else {
                        showHideChaynsLocationFragment(tapp.tappID, true)
                    }
                    return
                } else {
                    showHideChaynsLocationFragment(tapp.tappID, false)
                }
            }
        }


        if (fragmentLastTapp != null && onPageChanged != null) {
            onPageChanged!!.onPageChanged(fragmentLastTapp, fragmentNewTapp, lastSelectedTappId,
                    lastSelectedTapp)
        }
    }

    /**
     * Stores the button data, or removes it when aDataHolder is null, only when the tapp's web
     * view carries a Tab tag equal to _tab; otherwise the call is ignored.
     */
    fun onSaveWebButton(_tab: Tab?, aDataHolder: ActionBarWebButtonManager.WebButtonDataHolder?) {
        if (_tab != null) {
            val fragment = getFragmentNew(_tab.tappID)
            if (fragment is NewURLFragment) {
                val newsUrlFragment = fragment as NewURLFragment
                if (newsUrlFragment.webView != null) {
                    if (newsUrlFragment.webView!!.getTag() is Tab) {
                        if (newsUrlFragment.webView!!.getTag() as Tab == _tab) {
                            if (aDataHolder != null) ActionBarWebButtonManager.getInstance().putItem(_tab.tappID, aDataHolder) else ActionBarWebButtonManager.getInstance().removeItem(_tab.tappID)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the refresh spinner of the matching view. Location web views use the location fragment,
     * falling back to the david3 tapp's fragment; other views use the fragment of tappId.
     */
    fun pullToRefresh(_on: Boolean, webviewType: ChaynsUIFactory.WebviewType, tappId: Int) {
        if (webviewType == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW) {
            // fall back to the fragment of the david3 tapp
            var locationFragment = chaynsLocationFragment ?: getFragmentById(SlitteApp.appContext!!.resources.getInteger(R.integer.david3_tappid)) as ChaynsLocationFragment?

            val aFragmentLayout = if (locationFragment != null) locationFragment.swipeRefreshLayout else null
            // View.post queues the change on the UI thread's message queue, so this can be called
            // from a web view callback thread.
            aFragmentLayout?.post { aFragmentLayout.isRefreshing = _on }
        } else
        {
            val aFragment = getFragmentById(tappId)

            Log.d("pullToRefresh: ", _on.toString() + ", webviewType: " + webviewType + ", TappId: " + tappId)

            if (aFragment is NewURLFragment) {
                val newWebViewLayout = aFragment
                newWebViewLayout.refreshableView?.post { aFragment.refreshableView.isRefreshing = _on }
            }
        }
    }

    /**
     * Reports false when the current fragment is not a NewURLFragment or has no refreshable view.
     */
    val isPTREnabled: Boolean
        get() {
            val fragment = getFragmentNew(lastSelectedTappId)
            if (fragment is NewURLFragment) {
                val newWebViewLayout = fragment as NewURLFragment
                if (newWebViewLayout.refreshableView != null) return newWebViewLayout.refreshableView!!.refreshableViewEnabled
            }
            return false
        }

    /**
     * Builds a shortcut from the Tab argument of the current fragment; without a fragment or a Tab
     * nothing happens.
     */
    fun createShortcut() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment != null) {
            val tab = if (fragment.getArguments() != null) fragment.getArguments()!!.getParcelable<Tab>("TAB_ARGS_PARCEL") else null
            if (tab != null) ShortcutBuilder.createShortcut(tab)
        }
    }

    /**
     * Returns true only if startActivity did not throw for a tapp whose view mode is EXCLUSIVE.
     * Any exception is swallowed and yields false, so the caller can show the tapp normally
     * instead.
     */
    fun startExclusiveView(aActivity: Activity?, aTapp: Tab?): Boolean {
        var started = false

        if (aActivity != null && aTapp != null) {
            if (aTapp.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                try {
                    val intent = Intent(aActivity, ExclusiveActivity::class.java)
                    intent.putExtra("INTENT_EXTRA_TAPP", aTapp)
                    aActivity.startActivity(intent)
                    started = true
                } catch (e: Exception) {
                }
            }
        }

        return started
    }

    val currentTappId: Int
        /**
         * get the last selected tapp id which is saved in the "lastSelectedTappId" variable
         *
         * @return last selected tapp id
         */
        get() = lastSelectedTappId

    /**
     * Resolved again on every read, so it follows lastSelectedTappId at once.
     */
    val currentFragment: Fragment?
        get() = getFragmentNew(lastSelectedTappId)

    /**
     * A stored preference index is matched against this enum's ordinals in getINSTANCE.
     */
    enum class NAVIGATION_MODE {
        NORMAL
    }

    /**
     * The layout-mode index from SettingsManager is matched against these ordinals, so 0 means
     * TITLE_IMAGE and 1 means WITHOUT_TITLE_IMAGE.
     */
    enum class LAYOUT_MODE {
        TITLE_IMAGE,
        WITHOUT_TITLE_IMAGE
    }

    companion object {
        private const val TAG = "BaseNavigationManager"

        /** singleton class  */
        private var INSTANCE: BaseNavigationManager? = null

        /**
         * Builds the singleton on first use, or after clearINSTANCE. It resolves the layout mode
         * from settings and, only in debug builds, the navigation mode from preferences.
         */
        @JvmStatic
        fun getINSTANCE(): BaseNavigationManager? {
            if (INSTANCE == null) {
                val settingsManager = SettingsManager.getINSTANCE(SlitteApp.appContext)
                val layoutModeIndex: Int = settingsManager.getLayoutMode()

                val modesDB = LAYOUT_MODE.values()
                var i = 0
                // An index with no matching ordinal leaves the previous value; for example, an
                // index of 5 keeps TITLE_IMAGE.
                while (i < modesDB.size) {
                    if (i == layoutModeIndex) {
                        layoutMode = LAYOUT_MODE.values()[i]
                        break
                    }

                    i++
                }

                if (SlitteApp.isDebug()) {
                    // for internal use only
                    val modeDBInternal = Preferences.getPreference(SlitteApp.appContext, "PREF_SETTINGS_INTERNAL_NAVIGATION_MODE", 1)
                    val modes = NAVIGATION_MODE.values()
                    var i = 0
                    while (i < modes.size) {
                        if (i == modeDBInternal) {
                            navigationMode = NAVIGATION_MODE.values()[i]
                            break
                        }
                        i++
                    }
                }
                // Both branches yield NormalNavigationManager.INSTANCE.
                INSTANCE = when (navigationMode) {
                    NAVIGATION_MODE.NORMAL -> {
                        NormalNavigationManager.INSTANCE
                    }

                    else -> {
                        NormalNavigationManager.INSTANCE
                    }
                }
            }
            return INSTANCE
        }

        /**
         * Read only by getINSTANCE and changed only by its debug-build lookup.
         */
        private var navigationMode = NAVIGATION_MODE.NORMAL

        private var layoutMode = LAYOUT_MODE.TITLE_IMAGE
    }
}
