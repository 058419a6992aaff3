/*
 * A WebView for a site's location view. It sets up the browser settings and user agent, and builds
 * a ChaynsCallsImpl bridge (chaynsWebView) that the factory list, ChaynsCalls and the call
 * interfaces all share. Loads go through the loadUrl overloads: they record siteId, may swap in
 * the saved last position, set initUrl and add a deviceColorMode parameter. The web view client's
 * history callback saves each visited URL per site for that later restore. App events arrive
 * through @Subscribe handlers, registered on the event bus in init and onResume and unregistered
 * in onPause and destroy, and are passed to whichever page callbacks the bridge holds.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface
import com.Renrivo.android.chayns.calls.PaymentCallsInterface
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory
import com.Renrivo.android.slitte.web.call.ChaynsCameraRecorderFactory
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.squareup.otto.Subscribe
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData

import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayList

/**
 * The context must be an Activity, because init casts it to one. The view tag read during init is
 * cast to Tab? and handed to the bridge.
 */
class ChaynsLocationWebView(context: Context) :
    BaseChaynsWebView(context) {

    /**
     * Built in init from the factory list and shared by both call interfaces created there.
     */
    private lateinit var chaynsCalls: ChaynsCalls

    /**
     * Holds the page's callbacks, keyed by ChaynsWebViewCallback. Every event handler below looks
     * one up here and invokes it. It is assigned in init before initFactories runs, because each
     * factory receives it.
     */
    var chaynsWebView: IChaynsWebView

    var paymentCallsInterface: PaymentCallsInterface

    /**
     * updateHistory skips saving when the visited URL equals this value. While it is null it
     * matches no URL.
     */
    var lastUpdateUrl: String? = null
    /**
     * Set by the loadUrl overloads that take a site id. It picks the SharedPreferences file
     * "ChaynsLocationWebView_<siteId>". While it is null, no position is saved or restored.
     */
    private var siteId: String? = null
    var isLogin = false
    /**
     * When true, the next SUCCESS or ALREADY_LOGGED_IN login event calls the page's facebookLogin
     * function and sets this back to false.
     */
    var hasInitiateFacebookConnect = false
    /**
     * Written only by setActionCallback for the MAIL action type. A later MAIL registration
     * replaces the earlier one.
     */
    var mailActionCallback: Callback<MutableMap<String, Any?>>? = null
        private set

    /**
     * The first non-empty URL loaded through a site-id overload. Later loads leave it unchanged.
     */
    var initUrl: String? = null
    /**
     * isSmartClient and wasTokenExpired work as a pair. When both are true, the next load through
     * an overload other than the single-argument one clears wasTokenExpired and logs the reload.
     */
    var isSmartClient = false
    var wasTokenExpired = false

    /**
     * True when the page registered either the RFID or the person-ID callback. onProCard also
     * checks this before delivering a person id.
     */
    val isNFCEnabled: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) ||
                chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)

    val isNFCRecognitionOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)

    val isNFCRfidCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    val isNFCPersonIDCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)

    /**
     * Settings are applied first, then the bridge, then the factories and call interfaces that
     * depend on it, then event bus registration.
     */
    init {
        val settings = settings
        settings.javaScriptEnabled = true
        // The resulting agent is "<default agent>[ hms/<n>] mychayns/<versionCode> (Web;
        // <locationid>; <siteID>)[ internal]".
        var userAgent = settings.userAgentString
        val locationID: Int = SlitteApp.getAppContext()!!.resources.getInteger(R.integer.locationid)
        val siteID = SlitteApp.getSiteID()
        val version = StaticMethods.getVersionCode(SlitteApp.getAppContext()).toString()
        val huaweiVersion = SlitteApp.getHuaweiServicesVersionCode()
        // A result of -1 leaves out the hms segment.
        if (huaweiVersion != -1) {
            userAgent += " hms/$huaweiVersion"
        }
        var newUserAgent = "$userAgent mychayns/$version (Web; $locationID; $siteID)"
        // The build type is matched by substring, so any build type whose name contains hockeyapp
        // or debug gets the " internal" suffix.
        if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug")) {
            newUserAgent += " internal"

        }
        settings.userAgentString = newUserAgent
        // Pinch zoom is on, and the next setting hides the on-screen zoom buttons.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // Lays the page out at the width its viewport asks for, and the next setting zooms out so
        // the whole width fits.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.setJavaScriptCanOpenWindowsAutomatically(false)
        // Lets some insecure subresources load inside secure pages instead of blocking all of
        // them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.setGeolocationEnabled(true)
        settings.setGeolocationDatabasePath(context.getFilesDir().path + "/data/" + context.getPackageName() + "/databases/")
        settings.domStorageEnabled = true
        settings.setAppCachePath(SlitteApp.getAppContext()!!.cacheDir.absolutePath)
        settings.mediaPlaybackRequiresUserGesture = false
        // Fixes text scaling at 100 percent.
        settings.textZoom = 100

        // Throws ClassCastException if the context is not an Activity. The two trailing nulls are
        // passed as given.
        chaynsWebView = ChaynsCallsImpl(
            this,
            context as Activity,
            this.tag as Tab?,
            null,
            null
        )

        // Must run after chaynsWebView is assigned, because every factory except
        // ChaynsBeaconFactory takes the bridge, and initFactories may also register a QR_CODE
        // callback on it.
        var list = initFactories()
        chaynsCalls = ChaynsCalls(list)
        ChaynsLocationCallsInterface(
            chaynsCalls,
            chaynsWebView
        )
        paymentCallsInterface = PaymentCallsInterface(
            chaynsCalls,
            chaynsWebView
        )

        // An exception from registration is only logged, so construction continues. onResume
        // registers again later.
        try {
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            Log.v(TAG, "Eventbus registration in constructor", LogData().add("ex_message", e.message))
        }
        // Lets pages in this view set and send third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // A transparent background lets the parent show through until the page paints.
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Only a SlitteActivity.MyWebViewClient gets the history callback. With any other client,
     * visited URLs are never saved, and checkLastPosition finds nothing new.
     */
    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        if (client is SlitteActivity.MyWebViewClient) {
            client.setUpdateHistoryCallback(object : ValueCallback<String> {
                override fun onReceiveValue(url: String) {
                    updateHistory(url)
                }


            })
        }
    }

    /**
     * Saves the URL under "last_position" in the per-site preferences, which checkLastPosition
     * reads on the next load. The early returns inside try still run the finally block. Because
     * the editor is still null at that point, nothing is applied.
     */
    private fun updateHistory(url: String) {
        Log.v(TAG, "update_history", LogData().add("url", url))
        var editPreferences: SharedPreferences.Editor? = null
        try {
            println("update_history $url")
            if (lastUpdateUrl == url) {
                return
            }
            val preferences = getPreferences(siteId) ?: return
            editPreferences = preferences.edit()
            editPreferences.putString("last_position", url)
        } finally {
            editPreferences?.apply()
        }
    }

    /**
     * Passes the URL straight through, with no color-mode parameter, no last-position restore and
     * no change to initUrl.
     */
    override fun loadUrl(url: String){
        super.loadUrl(url)
    }
    /**
     * Adds the color-mode parameter but never restores a saved position and never touches siteId
     * or initUrl.
     */
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        if (isSmartClient && wasTokenExpired) {
            wasTokenExpired = false
            Log.i(TAG,"Reload SmartClient after token expired.",LogstashData().setPersonId(LoginManager.getInstance().personID ?: "null"))
        }
        super.loadUrl(addUrlParams(url), additionalHttpHeaders)
    }

    /**
     * siteId must be set before checkLastPosition, which reads it. The restore happens before
     * initUrl is set, so a restored URL can become initUrl. addUrlParams runs last. If the result
     * is empty, nothing is loaded.
     */
    fun loadUrl(url: String, siteId: String?, forceIgnoreLastPosition: Boolean) {
        this.siteId = siteId
        var url = url
        if (!forceIgnoreLastPosition) url = checkLastPosition(url)
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(initUrl)) {
                initUrl = url
                //first url of normal site (location view) is the initUrl
            }
            if (isSmartClient && wasTokenExpired) {
                wasTokenExpired = false
                Log.i(TAG,"Reload SmartClient after token expired.")
            }
            super.loadUrl(addUrlParams(url))
        }
    }

    /**
     * Here parameters are added before the last-position check, so the saved URL is compared with
     * the parameterized URL. initUrl receives url as passed in, not the loaded url2.
     */
    fun loadUrl(
        url: String,
        additionalHttpHeaders: MutableMap<String, String>,
        siteId: String?,
        forceIgnoreLastPosition: Boolean
    )  {
        this.siteId = siteId
        var url2 = addUrlParams(url)
        if (!forceIgnoreLastPosition) {
            url2 = checkLastPosition(url2)
        }
        if (url2.isNotEmpty()) {
            if (TextUtils.isEmpty(initUrl)) {
                initUrl = url
                //first url of normal site (location view) is the initUrl
            }
            if (isSmartClient && wasTokenExpired) {
                wasTokenExpired = false
                Log.i(TAG,"Reload SmartClient after token expired.")
            }
            super.loadUrl(url2, additionalHttpHeaders)
        }
    }

    fun addUrlParams(_url: String): String {
        var url = _url
        if (TextUtils.isEmpty(url) || url.contains("javascript")) return url
        if (SlitteApp.isChaynsApp()) {
            if (url.endsWith("/")) url = url.substring(0, url.length - 1)
            var url2 = url
            // Dark is chosen when the activity's locationColorMode is DARK or
            // SlitteApp.isDarkModeOn reports true. Otherwise the value is 0.
            val param =
                "deviceColorMode=" + if (SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(
                        SlitteActivity.getInstance())
                ) 1 else 0
            // An existing value is replaced rather than a second parameter appended, so calling
            // this again on its own output keeps a single deviceColorMode.
            if (url2.contains("deviceColorMode=0")) {
                url2 = url2.replace("deviceColorMode=0", param)
            } else if (url2.contains("deviceColorMode=1")) {
                url2 = url2.replace("deviceColorMode=1", param)
            } else {
                // Uses '&' when the URL already has a query, otherwise '?'.
                url2 += "${if (url2.contains("?")) '&' else '?'}$param"
            }
            return url2
        } else {
            return url
        }
    }

    private fun checkLastPosition(_url: String): String {
        var url = _url
        try {
            if (siteId == null) return url
            if (!Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_SAVE_LAST_SITE_POSITION_1",
                    Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION
                )
            ) {
                return url
            }
            val preferences = getPreferences(siteId)
            if (preferences != null) {
                val last_position = preferences.getString("last_position", null)
                if (last_position != null) {
                    Log.v(TAG, "check_last_position $url")
                    if (last_position == url) {
                        return url
                    }
                    val oldUri = Uri.parse(last_position)
                    val newUri = Uri.parse(url)
                    // A saved value with no authority, such as a relative path, is never restored.
                    if (oldUri.authority == null) {
                        return url
                    }
                    if (oldUri.authority == newUri.authority) {
                        url = last_position
                    }
                }
            }
        } catch (exception: Exception) {
        }
        return url
    }

    /**
     * Each site gets its own private preferences file. A null siteId gives null, which callers
     * treat as "nothing to save or restore".
     */
    private fun getPreferences(siteId: String?): SharedPreferences? {
        if (siteId == null) return null else return context.getSharedPreferences(
            "ChaynsLocationWebView_" + siteId,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Callbacks are dropped first. Unregistering and the no-argument tappVisibilityChanged sit in
     * try, so a failure there is only logged and super.destroy still runs.
     */
    override fun destroy() {
        chaynsWebView.removeCallbacks()
        try {
            EventBus.getInstance().unregister(this)
            chaynsWebView.tappVisibilityChanged()
        } catch (exception: Exception) {
            exception.printStackTrace()
            Log.v(TAG, "destroy", LogData().add("ex_message", exception.message))
        }
        super.destroy()
    }

    /**
     * The list order is the order the factories are handed to ChaynsCalls. ChaynsBeaconFactory is
     * the only one built without the bridge.
     */
    private fun initFactories(): ArrayList<Any> {
        val factories = ArrayList<Any>()

        factories.add(ChaynsBluetoothFactory(chaynsWebView))
        factories.add(ChaynsNFCFactory(chaynsWebView))
        factories.add(ChaynsQRCodeFactory(chaynsWebView))
        factories.add(ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW))
        factories.add(ChaynsDataFactory(chaynsWebView))
        factories.add(ChaynsPaymentFactory(chaynsWebView))
        factories.add(ChaynsNetworkFactory(chaynsWebView))
        factories.add(ChaynsLoginFactory(chaynsWebView))
        factories.add(ChaynsUIActionFactory(chaynsWebView))
        factories.add(ChaynsDialogFactory(chaynsWebView))
        factories.add(ChaynsGeoLocationFactory(chaynsWebView))
        factories.add(ChaynsDeviceFactory(chaynsWebView))
        factories.add(ChaynsTappFactory(chaynsWebView))
        factories.add(ChaynsDeviceFactory(chaynsWebView))
        factories.add(ChaynsBleDevicesFactory(chaynsWebView))
        factories.add(ChaynsAudioFactory(chaynsWebView))
        factories.add(ChaynsARFactory(chaynsWebView))
        factories.add(ChaynsCompassFactory(chaynsWebView))
        factories.add(ChaynsFTLFactory(chaynsWebView))
        factories.add(ChaynsBeaconFactory())
        factories.add(ChaynsOtaFactory(chaynsWebView))
        factories.add(ChaynsCameraRecorderFactory(chaynsWebView))
        // With the sliding scanner enabled, scanned values reach the QR_CODE callback, which
        // forwards them to ChaynsCodesHelper. This provides the QR_CODE callback that
        // fireQRCodeResult's last branch reads.
        if (SlitteApp.isEnableSlidingQrScanner() == true) {
            val callback = object : IValueCallback<Any> {
                override fun callback(v: Any) {
                    ChaynsCodesHelper.forwardChaynsCode(context, chaynsWebView, v)
                }
            }
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, callback)
        }

        return factories
    }

    /**
     * The mirror of onResume: both buses are unregistered, and failures are only logged. In the
     * chayns app, the ExternalRideManager for this context is also destroyed.
     */
    override fun onPause() {
        super.onPause()
        try {
            EventBus.getInstance().unregister(this)
            EventBus.getNotificationInstance().unregister(this)
        } catch (exception: Exception) {
            exception.printStackTrace()
            Log.v(TAG, "onPause", LogData().add("ex_message", exception.message))
        }
        if (SlitteApp.isChaynsApp()) ExternalRideManager.get(context).destroy()
    }

    /**
     * Registers on both the main and the notification bus. Audio autostart is tried only when
     * PREF_AUDIO_PLAY_ON_START is set.
     */
    override fun onResume() {
        super.onResume()
        try {
            EventBus.getInstance().register(this)
            EventBus.getNotificationInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.v(TAG, "onResume", LogData().add("ex_message", e.message))
        }

        if (Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREF_AUDIO_PLAY_ON_START",
                false
            )
        ) handleAudioStream()
    }

    /**
     * Stops early in any of these cases: checkButtonStateChanged refuses, there is no stream URL,
     * or a stream already plays. Otherwise it sends START_STREAM with the URL to
     * AudioStreamService. The service flag in SingletonServiceManager is set only after
     * startService returns without throwing.
     */
    private fun handleAudioStream() {
        Log.v(TAG, "handleAudioStream")
        if (!checkButtonStateChanged()) return
        val settings = SettingsManager.getINSTANCE(context)
        val streamURL = settings.streamURL
        if (TextUtils.isEmpty(streamURL)) return

        val intent = Intent(SlitteApp.getAppContext(), AudioStreamService::class.java)
        if (SlitteApp.isPlayStream()) return
        intent.action = "com.Renrivo.android.slitte.START_STREAM"
        intent.putExtra("INTENT_EXTRA_STREAM_URL", streamURL)
        try {
            SlitteApp.getAppContext()?.startService(intent)
            SingletonServiceManager.audioStreamService = true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "handleAudioStream", LogData().add("ex_message", e.message))
        }
    }

    /**
     * Returns false when there is no stream URL. It also returns false when
     * PREF_AUDIO_ONLY_ON_WIFI is set and Wi-Fi info exists but is not connected; in that case it
     * first sends STOP_STREAM if a stream is playing. Without a ConnectivityManager or Wi-Fi
     * NetworkInfo, mWifi stays null and the Wi-Fi-only rule is not applied.
     */
    private fun checkButtonStateChanged(): Boolean {
        val connectivityManager =
            SlitteActivity.getInstance()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var mWifi: NetworkInfo? = null
        if (connectivityManager != null) mWifi =
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        val settings = SettingsManager.getINSTANCE(context)
        val streamURL = settings.streamURL
        if (TextUtils.isEmpty(streamURL)) return false
        if (Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREF_AUDIO_ONLY_ON_WIFI",
                false
            ) && mWifi != null && !mWifi.isConnected
        ) {
            if (SlitteApp.isPlayStream()) {
                val intent = Intent(SlitteApp.getAppContext(), AudioStreamService::class.java)
                intent.action = "com.Renrivo.android.slitte.STOP_STREAM"
                SlitteApp.getAppContext()!!.startService(intent)
                SingletonServiceManager.audioStreamService = true
            }
            return false
        }
        return true
    }

    /**
     * Wraps the raw text and location into a QRScanCallResponse before the routing below.
     */
    fun fireQRCodeResult(_result: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(_result, geoLocation, 0))
    }

    /**
     * Routing order: an open WebDialog whose bridge holds QR_CODE_ADVANCED comes first, then this
     * view's QR_CODE_ADVANCED, then this view's QR_CODE. Both advanced callbacks are removed after
     * one use. QR_CODE stays registered for later scans. When neither advanced callback exists, a
     * QR_CODE callback must be registered, because the last branch dereferences it with !!. Each
     * branch closes the sliding scanner after the callback, if the activity instance exists.
     */
    fun fireQRCodeResult(result: Any) {
        if (WebDialog.getInstance() != null && WebDialog.getInstance()!!.webViewDialog != null && WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView != null && WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView!!.hasCallback(
                ChaynsWebViewCallback.QR_CODE_ADVANCED
            )
        ) {
            if (WebDialog.getInstance() != null &&
                WebDialog.getInstance()!!.webViewDialog != null &&
                WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView != null
            ) {
                val cb = WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView!!.getCallback(
                    ChaynsWebViewCallback.QR_CODE_ADVANCED
                )
                cb?.callback(result)
            }
            if(SlitteActivity.getInstance() != null)
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
            if (WebDialog.getInstance() != null && WebDialog.getInstance()!!.webViewDialog != null && WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView != null) WebDialog.getInstance()!!.webViewDialog!!.chaynsWebView!!.removeCallback(
                ChaynsWebViewCallback.QR_CODE_ADVANCED
            )
        } else if (this@ChaynsLocationWebView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            val cb = this@ChaynsLocationWebView.chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            cb!!.callback(result)
            if(SlitteActivity.getInstance() != null)
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
            this@ChaynsLocationWebView.chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else {
            val cb = this@ChaynsLocationWebView.chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE)
            cb!!.callback(result)
            if(SlitteActivity.getInstance() != null)
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
        }
    }

    /**
     * The event goes to the NFC_RECOGNITION callback first. Then, on a disconnect with a
     * silent-disconnect callback pending and a Tab tag, that callback is handed to SlitteApp under
     * the tapp id and cleared, so it is handed over only once. In every other case a Tab tag's
     * tapp callbacks are removed.
     */
    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION)!!.callback(event)
        }
        if (chaynsWebView.nfcSilentDisconnectCallback != null && !event.isConnected) {
            val tag = tag
            if (tag is Tab) {
                SlitteApp.addTappCallback(
                    tag.tappID,
                    chaynsWebView.nfcSilentDisconnectCallback!!
                )
                chaynsWebView.nfcSilentDisconnectCallback = null
            }
        } else {
            val tag = tag
            if (tag is Tab) SlitteApp.removeTappCallbacks(tag.tappID)
        }
    }
    /**
     * Does nothing unless the page registered NFC_RECOGNITION. The system intent is passed to the
     * service along with the bridge's vibrate flag and check interval.
     */
    @Subscribe
    fun onNFCReceivedFromSystemIntent(event: OnNFCReceivedFromSystemIntentEvent) {
        // the site's page turned card recognition on: the service reports the card while it is held to the device
        if (isNFCRecognitionOn) {
            context.startService(Intent(context, NFCRecognitionCheckService::class.java)
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_NFC_DATA, event.intent)
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_VIBRATE, chaynsWebView.getNFCRecognitionVibrate())
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_INTERVAL, chaynsWebView.getNFCRecognitionInterval()))
        }
    }

    /**
     * Returns if the bridge has no activity, and otherwise delivers on its UI thread. The
     * person-ID callback gets the account's personId when an account is present, else the rfid,
     * else "". The RFID callback gets the rfid or "". Both can fire for one card, and neither is
     * removed, so later cards reach them again.
     */
    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")
        if (this@ChaynsLocationWebView.chaynsWebView.activity == null) return

        this@ChaynsLocationWebView.chaynsWebView.activity.runOnUiThread {
            if (this@ChaynsLocationWebView.isNFCEnabled && this@ChaynsLocationWebView.chaynsWebView.hasCallback(
                    ChaynsWebViewCallback.NFC_PERSONID
                )
            ) {
                val cb =
                    this@ChaynsLocationWebView.chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_PERSONID)
                if (_event.account != null) {
                    cb!!.callback(_event.account!!.personId)
                } else cb!!.callback(if (_event.rfid != null) _event.rfid else "")
            }
            if (this@ChaynsLocationWebView.chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) && this@ChaynsLocationWebView.chaynsWebView.hasCallback(
                    ChaynsWebViewCallback.NFC_RFID
                )
            ) {
                val cb =
                    this@ChaynsLocationWebView.chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID)
                cb!!.callback(if (_event.rfid != null) _event.rfid else "")
            }
        }
    }

    /**
     * The callback stays registered and receives the argument as given, null included.
     */
    fun closeInternalFired(_object: String?) {

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            val cb = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)
            cb!!.callback(_object)
        }
    }

    /**
     * Same pattern as closeInternalFired, for CLOSE_COMMUNICATION_VIEW.
     */
    fun closeCommunicationViewFired(_object: String?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            val cb = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)
            cb?.callback(_object)
        }
    }
    /**
     * Only asks the bridge to check for a changed access token, on the UI thread. Nothing happens
     * without an activity.
     */
    @Subscribe
    fun onLoggedOutEvent(_event: OnLoggedOutEvent?) {
        if (chaynsWebView.activity != null) {
            chaynsWebView.activity.runOnUiThread {
                chaynsWebView.checkAccessTokenChange()
            }
        }
    }

    /**
     * A pending LOGIN callback always receives a SUCCESS response with the current web token,
     * whatever the event's state, and is then removed. If LoginManager or its webToken is null,
     * the !! throws. The exception is only logged and the callback stays registered.
     */
    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        if (chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null) {
            try {
                val response = TobitLoginResponse(TobitLoginCall.STATES.SUCCESS, LoginManager.getInstance()!!
                    .webToken!!)
                val cb = chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN)
                cb!!.callback(response)
                chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN)
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
        // Only SUCCESS and ALREADY_LOGGED_IN trigger the token check and the pending facebookLogin
        // call.
        if (_event.loginState == TobitLoginCall.STATES.SUCCESS || _event.loginState == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if (chaynsWebView.activity != null) {
                chaynsWebView.activity.runOnUiThread {
                    this@ChaynsLocationWebView.chaynsWebView.checkAccessTokenChange()
                }
            }
            if (hasInitiateFacebookConnect && chaynsWebView.activity != null) {
                chaynsWebView.activity.runOnUiThread{
                    val fbid = LoginManager.getInstance()!!.fbid
                    // escaped for use inside the single-quoted JS string literal below
                    val fullName = LoginManager.getInstance()!!.name?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\"", "\\\"")?.trim { it <= ' ' }
                    // Example: fbid 123 and name Ann O'Neil give facebookLogin('"123","Ann
                    // O\'Neil","0"'). A null fbid becomes an empty string, while a null name is
                    // inserted as the text null.
                    var arg = "\"" + (fbid ?: "") + "\"" + "," + "\"" + fullName + "\""
                    arg += ",\"" + 0 + "\""
                    evaluateJavascript("facebookLogin('$arg')", null)
                    hasInitiateFacebookConnect = false
                }
            }
        }
    }
    /**
     * A pending UPLOAD_IMAGE callback receives the URL and is removed after one use. The
     * choose-picture flag is cleared even when no callback was waiting. Runs on the bridge
     * activity's UI thread.
     */
    @Subscribe
    fun onChoosePictureEvent(_event: OnChoosePictureEvent) {
        chaynsWebView.activity.runOnUiThread{
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                val ivc = chaynsWebView.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)
                ivc!!.callback(_event.url)
                chaynsWebView.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)
            }
            chaynsWebView.setIsChoosePicture(false)
        }
    }

    /**
     * A pending FILE_CHOOSER callback gets the response and is removed after one use, and only
     * then is fileUploadServerUrl cleared. Without a callback, both are left untouched.
     */
    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {
        chaynsWebView.activity.runOnUiThread{
            if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                return@runOnUiThread
            }
            chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER)!!
                .callback(event.response)
            chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
            chaynsWebView.fileUploadServerUrl = null
        }
    }

    override fun overScrollBy(
        deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int,
        scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // getWebChromeClient is available only when the installed WebView supports the feature.
        // Otherwise overscroll is always passed to super.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
            val webChromeClient = WebViewCompat.getWebChromeClient(this)
            if (webChromeClient is SlitteActivity.ChaynsLocationWebChromeClient && webChromeClient.isFullscreen) {
                // in fullscreen, ignore an overscroll that returns exactly to the top
                if (deltaY == -scrollY && deltaY < -1) {
                    // Example: at scrollY 50, deltaY -50 equals -scrollY and is below -1, so super
                    // is skipped and false is returned. A deltaY of -1 or 0 always goes to super.
                    return false
                }
            }
        }

        return super.overScrollBy(
            deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
            maxOverScrollX, maxOverScrollY, isTouchEvent
        )
    }

    /**
     * Both this and onVisibilityChanged feed handleVisibilityChanged, so one visibility change can
     * notify the page more than once.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        handleVisibilityChanged(visibility)
    }

    override fun onVisibilityChanged(
        changedView: View,
        visibility: Int
    ) {
        super.onVisibilityChanged(changedView, visibility)
        handleVisibilityChanged(visibility)
    }

    /**
     * VISIBLE sends "onFocus" only when isShown is true, which needs the view attached and every
     * ancestor visible. INVISIBLE and GONE both send "onLeave". Exceptions are only logged.
     */
    private fun handleVisibilityChanged(visibility: Int) {
        if (visibility == View.VISIBLE)
            try {
                if (!isShown) return
                chaynsWebView.tappVisibilityChanged("onFocus")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        else if (visibility == View.INVISIBLE) {
            try {
                chaynsWebView.tappVisibilityChanged("onLeave")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
        else if (visibility == View.GONE) {
            try {
                chaynsWebView.tappVisibilityChanged("onLeave")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
    }
    /**
     * Navigates back in the history, skipping entries that equal the current url without its parameters.
     *
     * @param isSinglePageApp if true, the page is not reloaded when navigating back to the first entry
     * @return if it navigated back
     */
    @JvmOverloads
    fun tryGoBack(isSinglePageApp: Boolean = false): Boolean {
        var backNavigated = false
        if (canGoBack()) {
            try {
                val webBackForwardList = copyBackForwardList()
                val currentIndex = webBackForwardList.currentIndex
                val currentItem =
                    webBackForwardList.getItemAtIndex(currentIndex)
                val curUrl = currentItem.url
                // Holds how many steps back to jump. It stays null when no usable entry is found,
                // and then the method returns false.
                var count: Int? = null
                // Walks back from the entry before the current one. Example: history [A, B, B?x=1]
                // at index 2. The current URL without its query is B, so index 1 (B) is skipped
                // and index 0 (A) gives count 2.
                for (i in 1..webBackForwardList.currentIndex) {
                    val historyIndex = currentIndex - i
                    if (historyIndex < 0) break
                    val item = webBackForwardList.getItemAtIndex(historyIndex)
                    val history_url = item.url
                    // Compares the stored entry as is against the current URL with its query
                    // stripped, so only entries without a query can be skipped here.
                    if (history_url == getUrlWithoutParameters(curUrl)) continue
                    // Reaching about:blank ends the search with false, without navigating.
                    if (!TextUtils.isEmpty(item.url) && item.url == "about:blank") {
                        return false
                    }
                    count = i
                    break
                }
                if (count == null) return false
                goBackOrForward(-count)
                // The jump landed on index 0, the first entry in history.
                if (currentIndex == count) {
                    if (!isSinglePageApp) {
                        // Handler() binds to the calling thread's looper, so this method must run
                        // on a thread that has one, such as the UI thread.
                        val handler = Handler()
                        // After 100 ms it compares curUrl with the currentItem of the snapshot
                        // taken before the jump, and reloads when they match.
                        handler.postDelayed({
                            val actualItem = webBackForwardList.currentItem
                            if (actualItem != null) {
                                // still on the same url, so reload the page
                                if (curUrl == actualItem.url) reload()
                            }
                        }, 100)
                    }
                }
                backNavigated = true
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
        return backNavigated
    }

    @Throws(URISyntaxException::class)
    private fun getUrlWithoutParameters(url: String): String {
        val uri = URI(url)
        return URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
    }

    /**
     * Both this and setDOMReady make the same ChaynsCodesHelper call on the bridge.
     */
    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }


    fun setDOMReady() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * Only the MAIL action type is stored, and it replaces any earlier callback. Every other
     * action type is ignored.
     */
    override fun setActionCallback(callback: Callback<MutableMap<String, Any?>>, actionType: SetActionCallbackCall.ActionTypes) {
        when (actionType) {
            SetActionCallbackCall.ActionTypes.MAIL -> mailActionCallback = callback
            else -> {
            }
        }
    }

    companion object {
        /**
         * The class's fully qualified name, used as the log tag for every log call in this file.
         */
        private val TAG = ChaynsLocationWebView::class.java.name
    }
}
