/*
 * Hosts a tab's web page in a WebView and connects that page to native features such as Bluetooth,
 * NFC, QR scanning, login, file choosing and fullscreen video. Construction always ends in init,
 * which creates the ChaynsCallsImpl bridge, hands the feature factories to ChaynsCalls, then sets
 * up the chrome client, the JavaScript interfaces, the settings, the user agent and the web
 * client. loadUrl rewrites ## markers in the tab URL, appends stored tapp parameters, and adds an
 * auth header or a POST token before loading. Between onResume and onPause the view is registered
 * on both event buses. Most @Subscribe handlers forward an event to a callback that the page
 * registered on the bridge under a ChaynsWebViewCallback key, and several of them remove that
 * callback after it fires once.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothScanFinishedEvent
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.PaymentCallsInterface
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.DavidServerResponse
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent
import com.Renrivo.android.slitte.manager.ActionBarManager
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager
import com.Renrivo.android.slitte.manager.BluetoothManagerOld
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.slitte.web.call.ChaynsBarforceFactory
import com.Renrivo.android.slitte.web.call.ChaynsCameraRecorderFactory
import com.Renrivo.android.slitte.web.call.ChaynsFlicFactory
import com.Renrivo.android.slitte.web.call.ChaynsSpotifyFactory
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsSumupPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.widgets.CounterFab
import com.squareup.otto.Subscribe
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import org.json.JSONObject

import java.net.URLDecoder
import java.util.Locale

class ChaynsWebView : BaseChaynsWebView {
    /**
     * Set through setTappActionCallback and used by executeTappActionCallBack. The chrome client's
     * onProgressChanged clears it once progress is 15 or lower, so each newly loaded page must
     * register it again.
     */
    private var tappActionCallback: Callback<Map<String, Any>>? = null
    /**
     * Only assigned by setActionCallback when the action type is MAIL; other action types are
     * ignored.
     */
    var mailActionCallback: Callback<Map<String, Any>>? = null
        private set
    /**
     * The native bridge that every factory, callback lookup and event handler goes through. It is
     * assigned at the start of init, so reading it before init has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chaynsWebView: IChaynsWebView
        private set
    private lateinit var chaynsWebViewClient: ChaynsWebViewClient
    /**
     * A one-shot flag. reload() reads it to skip its gating checks and resets it to false before
     * loading.
     */
    private var forceReload = false
    /**
     * Set only by the plain GET branch of loadUrl. canGoBack and goBack compare it with the
     * current history entry so that back navigation does not stay on the page that was loaded
     * last.
     */
    private var lastUrl: String = ""
    var isClearHistory = false
    /**
     * Name of a page JavaScript function. When it is null and no matching bridge callback is
     * registered, the Bluetooth event handlers return without doing anything.
     */
    private var bluetoothCallback: String? = null
    private val qrCodeCallback: IValueCallback<*> = QrCodeCallback(this)
    private lateinit var webChromeClient: ChaynsWebChromeClient
    /**
     * JavaScript source that goBack evaluates instead of navigating. It is set or cleared by
     * initURLTabBackEvent, and any non-empty value also makes canGoBack return true.
     */
    private var backJSMethodeName: String = ""
    /**
     * Recomputed on every non-javascript loadUrl from the ##documentready## marker in the final
     * URL.
     */
    var isSendDocumentReady = false
        private set
    var isResumed = false
    var isRestoredState = false
    var isKioskMode = false
    /**
     * Recomputed on every non-javascript loadUrl from "fullheight=1" in the URL. When true,
     * injectHeader adds no top padding.
     */
    var isFullHeight = false
    /**
     * Stays true while the first loadUrl is blocked by an expired web token, so the check repeats
     * on the next call. onLoggedInEvent reads it to decide whether to reload after login.
     */
    var isFirstLoad = true
    /**
     * When false, setWebviewLoadedCallback reports the load result immediately instead of waiting.
     */
    var isWebViewLoading = true
    private var onScrollCallback: OnScrollWebViewCallback? = null
    var isWebDialog = false
        private set

    /**
     * True if the page registered either the person-ID or the RFID NFC callback.
     */
    val isNFCEnabled: Boolean
        get() = (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)
                || chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RFID))

    /**
     * Controls whether onNFCReceivedFromSystemIntent starts the recognition service.
     */
    val isNFCRecognitionOn: Boolean
        get() = chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)

    fun isNFCRfidCallbackOn(): Boolean {
        return chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RFID)
    }

    fun isNFCPersonIDCallbackOn(): Boolean {
        return chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)
    }


    /**
     * Invoked each time page progress reaches 100, which tells the pull-to-refresh host that
     * loading has ended.
     */
    private var pullToRefreshCallback: ICallback? = null
    /**
     * When true, the next successful login event calls the page's facebookLogin function and then
     * sets this back to false.
     */
    var hasInitiateFacebookConnect: Boolean = false

    private var webviewLoadedCallback: Callback<Boolean>? = null



    /**
     * versionCode of the default browser package. It stays 0 when that package lookup throws.
     */
    var webViewVersion: Int = 0
        private set

    internal var reloadForError: Boolean = false


    /**
     * Builds the feature module list in a fixed order and passes it to ChaynsCalls. Each factory
     * except the beacon one receives chaynsWebView, so this must run after the bridge is assigned;
     * init does that at the line before calling it.
     */
    private fun initFactories(): ArrayList<Any> {
        val result = ArrayList<Any>()

        //erzeuge die verschiedenen Module
        result.add(ChaynsAudioFactory(chaynsWebView))
        result.add(ChaynsBeaconFactory())
        result.add(ChaynsBluetoothFactory(chaynsWebView))
        result.add(ChaynsDataFactory(chaynsWebView))
        result.add(ChaynsDialogFactory(chaynsWebView))
        result.add(ChaynsLoginFactory(chaynsWebView))
        result.add(ChaynsNetworkFactory(chaynsWebView))
        result.add(ChaynsNFCFactory(chaynsWebView))
        result.add(ChaynsQRCodeFactory(chaynsWebView))
        result.add(ChaynsTappFactory(chaynsWebView))
        result.add(ChaynsUIActionFactory(chaynsWebView))
        result.add(ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        result.add(ChaynsGeoLocationFactory(chaynsWebView))
        result.add(ChaynsFTLFactory(chaynsWebView))
        result.add(ChaynsSumupPaymentFactory(chaynsWebView))
        result.add(ChaynsPaymentFactory(chaynsWebView))
        result.add(ChaynsDeviceFactory(chaynsWebView))
        result.add(ChaynsBleDevicesFactory(chaynsWebView))
        result.add(ChaynsARFactory(chaynsWebView))

        println("flavor: standard")
        result.add(ChaynsOtaFactory(chaynsWebView))
        result.add(ChaynsCompassFactory(chaynsWebView))
        result.add(ChaynsCameraRecorderFactory(chaynsWebView))
        result.add(ChaynsFlicFactory(chaynsWebView))
        result.add(ChaynsBarforceFactory(chaynsWebView))
        result.add(ChaynsSpotifyFactory(chaynsWebView))



        // Cleared here, so every freshly initialised view starts with reloadForError false.
        reloadForError = false



        // Registers the shared QR callback only when the sliding scanner is enabled. reset()
        // registers it again in the chayns app after removeCallbacks has wiped it.
        if (SlitteApp.isEnableSlidingQrScanner() == true) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }

        return result
    }

    /**
     * Shared by every constructor. Only the tab constructor passes a parent view, progress bar,
     * FAB and call bridge; all others use the null defaults. The steps run in this order: bridge,
     * factories, interfaces, chrome client, JavaScript interfaces, settings, web client, cookies.
     */
    private fun init(
        webViewParent: View? = null,
        progressBar: ProgressBar? = null,
        floatingActionButton: CounterFab? = null,
        callBridge: IChaynsWebView.CallBridge? = null
    ) {
        // Requires an Activity context because of the cast. The tag is a Tab only when the tab
        // constructor called setTag before init; in every other constructor the bridge receives a
        // null tab.
        chaynsWebView = ChaynsCallsImpl(this, context as Activity, tag as Tab?, floatingActionButton, callBridge)
        val all = ChaynsCalls(initFactories())

        //registriere die allgemeinen Tobit interfaces
        GeneralCallsInterface(all, chaynsWebView)

        //registriere die Zahlungs interfaces
        PaymentCallsInterface(all, chaynsWebView)


        chaynsWebView.setBackgroundColor(Color.TRANSPARENT)

        // This subclass overrides onProgressChanged without calling super, so the window progress
        // update in ChaynsWebChromeClient never runs for this view.
        webChromeClient = object : ChaynsWebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {

                SlitteActivity.getInstance()
                    ?.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams)

                // Returning true tells the WebView that the chooser is handled. The result
                // callback goes to the activity; if no SlitteActivity instance exists, nothing
                // here ever invokes filePathCallback.
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Below 100 the progress bar is shown and updated, except in the chayns app. At
                // 100 the bar is hidden, pull-to-refresh is notified, and the cache mode goes back
                // to LOAD_DEFAULT, which undoes the LOAD_NO_CACHE set by checkReload.
                if (newProgress < 100) {
                    if (progressBar != null && !SlitteApp.isChaynsApp()) {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    }

                    if (newProgress <= 15) {
                        tappActionCallback = null
                    }
                } else {
                    progressBar?.visibility = View.GONE

                    pullToRefreshCallback?.callback()

                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
            }
        }


        setWebChromeClient(webChromeClient)



        // Exposes a WebViewResizer to page scripts under the global name "WebViewResizer".
        addJavascriptInterface(
            ChaynsWebViewClient.WebViewResizer(context, this),
            "WebViewResizer"
        )

        //Software-Rendering für Nexus Geräte
        if (Build.MODEL.lowercase(Locale.ROOT).contains("nexus")) {
            // Applies to any device model whose lowercase name contains "nexus", for example
            // "Nexus 5X".
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        val webSettings = super.getSettings()

        var customUserAgent = webSettings.userAgentString

        //get version code from default browser
        val pm = context.packageManager
        val defaultBrowser = SlitteApp.defaultBrowser
        try {
            // If defaultBrowser is null, the !! throws inside the try. Like any lookup failure,
            // that is logged and webViewVersion stays 0.
            webViewVersion = pm.getPackageInfo(defaultBrowser!!, 0).versionCode
        } catch (e: Exception) {
            Log.v(TAG, e)
        }

        // The site ID is two string resources joined by a hyphen, for example "ab" and "cd" give
        // "ab-cd".
        val siteID = SlitteApp.getAppContext()!!
            .getString(R.string.site_id1) + "-" + SlitteApp.getAppContext()!!
            .getString(R.string.site_id2)
        val locationID = SlitteApp.getAppContext()!!.resources.getInteger(R.integer.locationid)
        val versionCode = StaticMethods.getVersionCode(SlitteApp.getAppContext()).toString()

        val hmsVersion = SlitteApp.huaweiServicesVersionCode
        // -1 means no version was found, so the hms token is appended only when a real version
        // exists.
        if (hmsVersion != -1) {
            customUserAgent += " hms/$hmsVersion"
        }

        // For example, with version code 120, location 7, site ab-cd and hms 6, the platform agent
        // gets " hms/6 chayns/120 (App; 7; ab-cd)" appended.
        customUserAgent += " chayns/$versionCode (App; $locationID; $siteID)"


        webSettings.userAgentString = if ("release".contains("hockeyapp") || "release".contains("debug")) {
            "$customUserAgent internal"
        } else {
            customUserAgent
        }

        //Unterstütze Zoomen auf HTML Seiten
        webSettings.builtInZoomControls = true

        //Blende die Zoom Kontrolle aus
        webSettings.displayZoomControls = false

        //Setze NORMAL Layout Algorithmus
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

        //Unterstütze viewport HTML Meta Tag
        webSettings.useWideViewPort = true
        // Together with useWideViewPort, pages honour their viewport meta tag and start zoomed out
        // to fit the screen width.
        webSettings.loadWithOverviewMode = true

        //Speichere Formulardaten
        webSettings.setSaveFormData(true)

        // Required for the bridge, the JavaScript interfaces and every evaluateJavascript call in
        // this class.
        webSettings.javaScriptEnabled = true

        //Aktiviere das Autoplay fuer HTML Videos
        webSettings.setMediaPlaybackRequiresUserGesture(false)

        //Unterstuetze mehrere Fenster
        webSettings.setSupportMultipleWindows(true)

        //Erlaube auch nicht ssl Bilder und Medien, aber keine nicht ssl Skripte
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE


        //Geolocation API
        webSettings.setGeolocationEnabled(true)

        //Lege den Pfad für Geolocation Datenbank fest
        webSettings.setGeolocationDatabasePath(
            context.filesDir.path +
                    "/data/" +
                    context.packageName +
                    "/databases/"
        )

        // DOM storage, the database and file access are turned on together with the app cache,
        // whose path is the app's cache directory.
        webSettings.domStorageEnabled = true

        //Enable application cache
        webSettings.setAppCachePath(SlitteApp.getAppContext()!!.cacheDir.absolutePath)
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)

        // checkReload temporarily switches this to LOAD_NO_CACHE, and onProgressChanged sets it
        // back at 100.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        //Verhindere das die Textgröße durch die Systemschrifteinstellung verändert wird
        webSettings.textZoom = 100

        //Lösche den Cache
        super.clearCache(false)

        // Scrollbalken außerhalb als Overlay
        super.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        // Created after the settings so that its constructor sees the configured view;
        // webViewParent is only non-null from the tab constructor.
        chaynsWebViewClient =
            ChaynsWebViewClient(context as Activity, this, webViewParent)

        // LoadChecker is exposed only for views bound to a Tab. checkChaynsLoaded injects script
        // that calls it, so that check only works on such views.
        if (tag is Tab) {
            addJavascriptInterface(
                LoadChecker(
                    context as Activity,
                    this,
                    (tag as Tab).tappID
                ), "LoadChecker"
            )
        }

        super.setWebViewClient(chaynsWebViewClient)

        val cookieManager = CookieManager.getInstance()
        // Allows cookies from other origins inside this WebView, in addition to first-party
        // cookies.
        cookieManager.setAcceptThirdPartyCookies(this, true)
    }

    /**
     * All XML and plain constructors throw on a null context because of !!, and they run init
     * without a parent, progress bar, FAB or bridge.
     */
    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!, attrs, defStyle
    ) {
        init()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context!!, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    constructor(
        context: Context?, attrs: AttributeSet?, defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context!!, attrs, defStyleAttr, privateBrowsing) {
        init()
    }

    constructor(
        context: Context?,
        webViewParent: View?,
        progressBar: ProgressBar?,
        fabButton: CounterFab?,
        _pulltoRefresh: ICallback?,
        tab: Tab?,
        callBridge: IChaynsWebView.CallBridge?
    ) : super(context!!) {
        // The tag must be set before init, because init and LoadChecker registration only bind to
        // a Tab read from the tag.
        setTag(tab)
        pullToRefreshCallback = _pulltoRefresh
        init(webViewParent, progressBar, fabButton, callBridge)
    }

    /**
     * The flag is set before init; init itself does not read it.
     */
    constructor(context: Context?, isWebDialog: Boolean) : super(context!!) {
        this.isWebDialog = isWebDialog
        init()
    }

    override fun onResume() {
        super.onResume()

        isResumed = true

        EventBus.getInstance()
            .register(this)
        EventBus.getNotificationInstance()
            .register(this)

    }

    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * The delayed runnable is posted only in the chayns app and only for the one tapp ID compared
     * here. The codes API is injected on every call.
     */
    fun setDOMReady() {
        if (SlitteApp.isChaynsApp()) {
            if (tag != null && tag is Tab && (tag as Tab).tappID == 393112) {
                Handler().postDelayed(DomReadyRunnable, 500)
            }
        }
        injectChaynsCodeAPI()
    }

    object DomReadyRunnable : Runnable {
        override fun run() {
        }
    }


    /**
     * Adds a top padding equal to the action bar height to the page body. For example, 56 pixels
     * yields "padding-top:56px !important". It is skipped in the chayns app, and for tabs that opt
     * out of header injection or are full height.
     */
    fun injectHeader() {
        if (SlitteApp.isChaynsApp()) {

            return
        }

        val pixel = ActionBarManager.getActionBarHeightForWebView()
        val tag = tag

        if (tag is Tab && (!tag.isInjectHeader() || isFullHeight)) {

            return
        }

        evaluateJavascript(
            "(function() { document.body.style.cssText += 'padding-top:" + pixel + "px !important'; })()",
            null
        )
    }

    /**
     * Undoes onResume. An IllegalArgumentException from unregistering a class that was not
     * registered is only logged. Fullscreen video is closed, and in the chayns app the
     * ExternalRideManager is destroyed.
     */
    override fun onPause() {
        super.onPause()

        isResumed = false


        chaynsWebView!!.enabledFTLGame(false)

        try {
            EventBus.getInstance()
                .unregister(this)
            EventBus.getNotificationInstance()
                .unregister(this)
        } catch (e: IllegalArgumentException) {
            Log.v(TAG, "Not registered class unregistered")
        } catch (e: Exception) {
            Log.v(TAG, e)
        }

        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }


        //Fahrenmitchayns

        if (SlitteApp.isChaynsApp()) {
            ExternalRideManager.get(context).destroy()
        }
    }

    fun stopHTML5Video() {
        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }
    }

    /**
     * Every plain loadUrl, including calls made by WebView internals, goes through the rewriting
     * path below with LoadUrlCallback.
     */
    override fun loadUrl(url: String) {
        loadUrl(url, LoadUrlCallback)
    }

    /**
     * A null URL is ignored. The URL is gated on the token, gets ## markers replaced or parsed,
     * receives tapp parameters and auth, and is then loaded by GET or POST. javascript: URLs take
     * a short path that skips everything after the colour-mode step.
     */
    fun loadUrl(_url: String?, _callback: ICallback?) {
        var url = _url ?: return

        // The logged "url" starts as a placeholder and is replaced by the real URL only when it is
        // not a script, so injected JavaScript is never written to the log in full.
        val logData = LogData().add("url", "{{JS cropped}}").add("oldUrl", url)
        if (!url.startsWith("javascript:")) {
            logData.addOrUpdate("url", url)
        }

        Log.v(TAG, "Load URL", logData)

        val tabURL = tag as Tab?

        if (isFirstLoad && LoginManager.getInstance().isWebTokenExpired) {
            Log.v(TAG, "First load. WebToken expired")
            return
        }
        isFirstLoad = false

        // The PREF_DARK_MODE_TEST preference, when present, overrides the theme mode for
        // non-chayns apps: true gives DARK and false gives LIGHT.
        val mode = SettingsManager.getINSTANCE(context)
            .themeMode

        var _mode = mode;

        if (Preferences.exists(
                SlitteApp.getAppContext(),
                "PREF_DARK_MODE_TEST"
            )
        ) {
            _mode = if (Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_DARK_MODE_TEST",
                    false
                )
            )
                ColorManager.MODE.DARK
            else
                ColorManager.MODE.LIGHT
        }

        // Replaces ##colormode## case-insensitively with 1 or 0 in the chayns app, or with the
        // mode's ordinal otherwise. For example, "p?cm=##ColorMode##" becomes "p?cm=1" in dark
        // mode. Only the info center tapp ignores the location's own dark colour mode.
        url = if (SlitteApp.isChaynsApp()) {
            if (tabURL != null && SlitteActivity.getInstance()?.navigationManager != null && tabURL.tappID == SlitteActivity.getInstance()?.navigationManager?.infoCenterTappId) {
                if (SlitteApp.isDarkModeOn(SlitteActivity.getInstance()))
                    url.replace(("(?i)##colormode##").toRegex(), 1.toString())
                else
                    url.replace(("(?i)##colormode##").toRegex(), 0.toString())
            } else {
                if (SlitteApp.isDarkModeOn(SlitteActivity.getInstance()) ||
                    SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK
                )
                    url.replace(("(?i)##colormode##").toRegex(), 1.toString())
                else
                    url.replace(("(?i)##colormode##").toRegex(), 0.toString())
            }
        } else {
            url.replace(("(?i)##colormode##").toRegex(), _mode.ordinal.toString())
        }

        Log.v(TAG, "loadUrl", LogData().add("strUrl", url))



        // Scripts are run immediately and the callback fires at once. Only scripts containing
        // "GlobalData" also trigger header injection.
        if (url.lowercase(Locale.ROOT).startsWith("javascript:")) {
            super.loadUrl(url)

            if (url.contains("GlobalData"))
                injectHeader()

            _callback?.callback()
            return
        }

        // Any URL containing ".pdf" anywhere is wrapped in the document viewer URL. All later
        // parameters are appended to the wrapper URL, not to the inner one.
        if (url.lowercase(Locale.ROOT).contains(".pdf")) {
            url = "http://docs.google.com/gview?embedded=true&url=$url"
        }


        // Each "##"-separated segment is inspected. For example, "##onActivate=show()##" takes the
        // text after the first "=" and cuts it at "(", giving "show". The result is a visibility
        // callback that runs show("<result>") in the page.
        url.split("##")
            .forEach { strParam ->
                if (strParam.lowercase(Locale.ROOT).contains("captionbutton=")) {
                    initURLTabCaptionButton(strParam)
                } else if (strParam.lowercase(Locale.ROOT).contains("onactivate=")) {
                    val onActivateSplit = strParam.split("=").toTypedArray()
                    if (onActivateSplit.size >= 2) {
                        var callbackName = onActivateSplit[1]

                        if (callbackName.contains("(")) callbackName =
                            callbackName.substring(0, callbackName.indexOf("("))

                        val finalCallbackName = callbackName

                        chaynsWebView!!.setCallback(
                            ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED,
                            object : IValueCallback<String> {
                                override fun callback(result: String) {
                                    evaluateJavascript(
                                        "$finalCallbackName(\"$result\")",
                                        null
                                    )
                                }
                            })
                    }
                }
            }

        isSendDocumentReady = url.lowercase(Locale.ROOT).contains("##documentready##")
        isFullHeight = url.lowercase(Locale.ROOT).contains("fullheight=1")

        // Only URLs carrying ##usenfc## on NFC-capable devices run NfcUiRunnable, on the bridge
        // activity's UI thread.
        if (url.lowercase(Locale.ROOT)
                .contains("##usenfc##") && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())
        ) {
            chaynsWebView.activity.runOnUiThread(NfcUiRunnable)
        }


        val extraHeaders = HashMap<String, String>()
        if (tabURL != null) {
            val tappParam = SlitteApp.getTappURLParam(tabURL.tappID)
            if (tappParam != null) {
                if (url.contains("?"))
                    url += "&$tappParam"
                else
                    url += "?$tappParam"
            }
        }


        val strWebToken = LoginManager.getInstance()!!.webToken

        // The bearer header is added only for HTTPS tabs that ask for it and only when a web token
        // exists.
        if (tabURL != null && tabURL.isSendAuthenticationHeader && tabURL.isURLHTTPS && strWebToken != null) {
            extraHeaders["Authorization"] = "Bearer $strWebToken"
        }

        var bPostData: ByteArray? = null
        var bPost = false
        // A POST load sends the web token as a form body. This requires a POST-flagged HTTPS tab
        // and an existing token.
        if (tabURL != null && tabURL.isLoadPostURL && tabURL.isURLHTTPS && strWebToken != null) {
            bPostData = ("TobitAccessToken=$strWebToken").toByteArray()
            bPost = true
        }

        // For the chayns app's first tapp, a ##davidSiteId## placeholder parameter is appended
        // unless it is already present. It then passes through SlitteURLHelper.replaceURLParams
        // with the rest of the URL.
        if (SlitteApp.isChaynsApp() && tabURL != null && tabURL.tappID == SlitteActivity.getFirstTappId() && !url.contains("##davidSiteId##")) {
            url += "&davidSiteId=##davidSiteId##"
        }

        if (!url.lowercase(Locale.ROOT).contains("##facebookconnect##") &&
            !url.lowercase(Locale.ROOT).contains("##facebook-tobitcardlink##")
        ) {
            // In the chayns app, POST uses postUrl. Outside the chayns app the POST-flagged URL is
            // loaded as GET with the extra headers, and bPostData is not sent. A null replaced URL
            // skips the load, but the callback below still runs.
            if (bPost) {
                val strPostURL = SlitteURLHelper.replaceURLParams(url)
                if (strPostURL != null) {
                    if (SlitteApp.isChaynsApp()) {
                        if (bPostData != null)
                            super.postUrl(strPostURL, bPostData)
                    } else {
                        super.loadUrl(strPostURL, extraHeaders)
                    }
                }
            } else {
                // Only this branch records lastUrl. A null from replaceURLParams loads the empty
                // string.
                val strLoadURL = SlitteURLHelper.replaceURLParams(url) ?: ""
                lastUrl = strLoadURL
                super.loadUrl(strLoadURL, extraHeaders)
            }

            // The callback runs once the load has been issued, not when the page has finished
            // loading. The facebook branch below never calls it.
            _callback?.callback()
        } else {
            //FACEBOOK URL
            if (LoginManager.getInstance().isFBLoggedIn) {
                val strLoadURL = SlitteURLHelper.replaceURLParams(url)

                if (strLoadURL != null) {
                    if (bPost) {
                        if (bPostData != null)
                            super.postUrl(strLoadURL, bPostData)
                    } else {
                        super.loadUrl(strLoadURL, extraHeaders)
                    }
                }
            } else {
                LoginManager.getInstance().login(chaynsWebView!!.activity, true)

                if (bPost) {
                    if (bPostData != null)
                        super.postUrl(url, bPostData)
                } else {
                    super.loadUrl(url, extraHeaders)
                }
            }
        }
    }


    /**
     * Reloads the event's own WebView, not this one, and only while a network connection exists.
     */
    fun onLoadFromCacheComplete(_event: OnLoadFromCacheCompleteEvent) {
        if (_event.getWebView() != null && StaticMethods.hasNetworkConnection(context)) {
            _event.getWebView().loadUrl(_event.getURL())
        }
    }

    /**
     * Splits on "=". A lone part toggles the caption button with no method attached. Otherwise
     * part 1 is read as text,method. For example, "captionButton=\"Save%20it\",onSave" gives the
     * text "Save it" and the method "onSave". Both paths need the tag to be a Tab.
     */
    fun initURLTabCaptionButton(_strParams: String?) {
        Log.v(
            TAG, "initURLTabCaptionButton",
            LogData().add("strParams", _strParams)
        )
        if (_strParams == null) return

        val strParams = _strParams.split("=").toTypedArray()
        if (strParams.size == 1) {
            //Wenn nur 1 Element übrgig ist: schaue, ob showCaptionButton oder hideCaptionButton in der Url ist

            if (_strParams.lowercase(Locale.ROOT).contains("slitte://showcaptionbutton")) {
                //Zeige MenuItem
                EventBus.getInstance().post(
                    OnSaveWebButtonMethodEvent(null, tag as Tab, true)
                )
            } else if (_strParams.lowercase(Locale.ROOT).contains("slitte://hidecaptionbutton")) {
                //Lösche MenuItem
                EventBus.getInstance().post(
                    OnSaveWebButtonMethodEvent(null, tag as Tab, false)
                )
            }
        } else if (strParams.size >= 2) {
            //FALL: slitte://show[Hide]CaptionButton("[BUTTTONNAME]","[CALLBACKFUNCTIONNAME]")

            val methodArray =
                strParams[1].split(",").toTypedArray()
            if (methodArray.size >= 2) {
                var strButtonText =
                    methodArray[0].replace("\"", "").trim { it <= ' ' }
                val strMethodeName = methodArray[1].trim { it <= ' ' }
                try {
                    // If decoding fails, the text is kept undecoded and the error is only logged.
                    strButtonText = URLDecoder.decode(strButtonText, "UTF-8")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(
                        TAG,
                        "initURLTabCaptionButton",
                        LogData().add("ex_message", e.message)
                    )
                }

                val dataHolder = ActionBarWebButtonManager.getInstance().WebButtonDataHolder()

                dataHolder.strButtonText = strButtonText
                dataHolder.strMethodeName = strMethodeName
                dataHolder.webView = this

                EventBus.getInstance().post(
                    OnSaveWebButtonMethodEvent(
                        dataHolder,
                        tag as Tab, true
                    )
                )
            }
        }
    }

    /**
     * The checks mirror goBack's handlers, so "can go back" is true whenever goBack would do
     * something. When the current history entry equals lastUrl, this returns false, and the host
     * handles the back press instead of the WebView.
     */
    override fun canGoBack(): Boolean {
        return if (!TextUtils.isEmpty(
                backJSMethodeName
            )
        ) {
            true
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
            true
        } else if (webChromeClient.isCustomViewActive) {
            true
        } else {
            lastUrl != lastHistoryUrl() && super.canGoBack()
        }
    }

    /**
     * Returns the URL of the current history entry, or null when the lookup throws, for example
     * because the history is empty.
     */
    private fun lastHistoryUrl(): String? {
        return try {
            val hist = copyBackForwardList()
            val currentItem = hist.getItemAtIndex(hist.currentIndex)
            currentItem.url
        } catch (e: Exception) {
            Log.e(TAG, e, "Failed to get last history url")
            null
        }
    }

    /**
     * The order of precedence is: close fullscreen video, then run the page's back script, then
     * fire the BACK_BUTTON callback, then navigate back. Navigation is skipped while the page is
     * still the last URL loaded by loadUrl.
     */
    override fun goBack() {
        Log.v(TAG, "goBack")

        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        } else if (!TextUtils.isEmpty(backJSMethodeName)) {
            super.evaluateJavascript(
                backJSMethodeName, null as ValueCallback<String?>?
            )
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.BACK_BUTTON).callback(null)
        } else if (super.canGoBack()) {
            if (lastUrl == lastHistoryUrl()) return
            super.goBack()
        }
    }

    /**
     * A page that registered REFRESH_REQUESTED handles the refresh itself. Otherwise the watchdog
     * is cleared and the tab URL is reloaded with caching off. onProgressChanged restores
     * LOAD_DEFAULT when progress reaches 100.
     */
    fun checkReload() {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)
                .callback(null)
            return
        }

        val tab = tag
        if (tab !is Tab) return

        chaynsWebView!!.setWatchDog(null)

        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val tabUrl = tab.url
        if (tabUrl != null) {
            val uri = Uri.parse(tabUrl)
            val url = removeQueryParameter(uri, "tappAction").toString()

            Log.d(TAG, "checkReload", LogData().add("url", url))

            loadUrl(url, CheckReloadCallback(tab))
        }
    }



    /**
     * An ADMIN_SWITCH callback receives 1 in admin user mode and 0 otherwise, and no reload
     * happens. Without that callback the tab URL is reloaded, unless the tab was never loaded, no
     * URL was ever loaded, and the token has expired.
     */
    fun checkAdminReload() {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.ADMIN_SWITCH)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.ADMIN_SWITCH).callback(
                if (SlitteActivity.getInstance()!!.userMode == Globals.eUserModes.Admin)
                    1
                else
                    0
            )
            return
        }


        val tab = tag
        if (tab !is Tab) return

        chaynsWebView!!.setWatchDog(null)


        if (!tab.isUrlLoaded && TextUtils.isEmpty(lastUrl)) {
            val loginManager = LoginManager.getInstance()
            if (loginManager != null && loginManager.isWebTokenExpired) {

                return
            }
        }


        loadUrl(tab.url, CheckAdminReloadCallback(tab))
    }


    /**
     * Clears all page-registered callbacks and native state such as screen-on, NFC, orientation,
     * Bluetooth scan, FTL and overscroll. An ongoing watchdog survives: its callback is captured
     * first and re-added after removeCallbacks.
     */
    fun reset() {
        val watchDogCallback =
            if (chaynsWebView!!.getWatchDogOptions() != null && chaynsWebView!!.getWatchDogOptions().isOngoing
                && chaynsWebView!!.hasCallback(ChaynsWebViewCallback.WATCHDOG)
            ) {
                chaynsWebView!!.getCallback(
                    ChaynsWebViewCallback.WATCHDOG
                )
            } else {
                chaynsWebView!!.setWatchDog(null)
                null
            }

        //Setze IUI Calls zurück
        chaynsWebView!!.removeCallbacks()

        if (watchDogCallback != null) chaynsWebView!!.setCallback(
            ChaynsWebViewCallback.WATCHDOG,
            watchDogCallback
        )

        //Allow the screen to be turned off
        keepScreenOn = false

        // Disable NFC
        EventBus.getInstance().post(OnNFCEvent(false))

        // -2: Bildschirmausrichtung nicht gesetzt
        if (chaynsWebView!!.activity != null && SlitteApp.getCurrentScreenOrientation() != -2) {
            SlitteApp.setCurrentScreenOrientation(
                chaynsWebView!!.activity,
                -2
            )
        }
        chaynsWebView!!.enableBluetoothScan(false)


        chaynsWebView!!.enabledFTLGame(false)


        chaynsWebView!!.setOverScrollMode(View.OVER_SCROLL_NEVER)

        if (SlitteApp.isChaynsApp()) {
            chaynsWebView!!.setCallback(
                ChaynsWebViewCallback.QR_CODE,
                qrCodeCallback
            )
        }
    }

    fun initURLTabBackEvent(_strParams: String?) {
        Log.v(
            TAG, "initURLTabBackEvent",
            LogData().add("strParams", _strParams)
        )
        //FALL: slitte://show[Hide]BackButton("[CALLBACKFUNCTIONNAME]")
        if (_strParams == null) return

        val strParams = _strParams.split(",").toTypedArray()
        if (strParams.size == 1) {
            //Wenn nur 1 Element übrgig ist: schaue, ob Hide in der Url ist und entferne ggf. das Back Event

            if (_strParams.lowercase(Locale.ROOT).contains("slitte://hidebackbutton")) {
                //Lösche das Back Event
                backJSMethodeName = ""
            }
        } else if (strParams.size >= 2) {
            if (_strParams.lowercase(Locale.ROOT).contains(
                    "slitte://showbackbutton"
                )
            ) {
                backJSMethodeName = strParams[1].trim { it <= ' ' }
            }
        }
    }

    /**
     * The value is stored as the tab's tapp URL parameter. loadUrl appends it later, and
     * onRequestPermissionsChangedEvent reloads the tab when it is present.
     */
    fun setRequestPermissionURLParams(_value: String?) {


        val tab = tag
        if (tab !is Tab) return

        SlitteApp.addTappURLParam(tab.tappID, _value)
    }


    fun setBluetoothCallbackFunction(_callback: String?) {
        setBluetoothCallbackFunction(_callback, false)
    }

    /**
     * With _onlyCallback true, only the function name is stored. Otherwise a null name stops the
     * Bluetooth scan and a non-null name starts it.
     */
    fun setBluetoothCallbackFunction(_callback: String?, _onlyCallback: Boolean) {
        bluetoothCallback = _callback

        if (!_onlyCallback) {
            if (bluetoothCallback == null) {
                BluetoothManagerOld.getInstance().stopScan()
            } else {
                BluetoothManagerOld.getInstance().startScan()
            }
        }
    }


    /**
     * When the network reconnects, a tab whose URL never loaded is loaded now and the error header
     * is hidden; on disconnect the header is shown. In both cases the page's NETWORK_LISTENER, if
     * registered, receives the response.
     */
    @Subscribe
    fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {
        //Rufe Event u.U. auf

        if (_event.getResponse() != null && _event.getResponse().isConnected) {
            val tab = tag
            if (tab is Tab) {
                if (!tab.isUrlLoaded) {
                    val url = tab.url
                    loadUrl(url)
                }
            }
            SlitteActivity.getInstance()?.showHideErrorHeader(false, false, false)
        } else {
            SlitteActivity.getInstance()?.showHideErrorHeader(true, false, false)
        }

        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NETWORK_LISTENER)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER)
                .callback(_event.getResponse())
        }
    }

    @Subscribe
    fun onRequestPermissionsChangedEvent(_event: OnRequestPermissionsChangedEvent) {
        Log.v(TAG, "onRequestPermissionsChangedEvent")

        if (chaynsWebView!!.activity == null) return

        // Runs on the UI thread because it touches the WebView. REQUEST_PERMISSION is one-shot and
        // is removed after it receives the result.
        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                val tappURL = tag
                if (tappURL is Tab) {
                    if (SlitteApp.getTappURLParam(tappURL.tappID) != null) {
                        clearHistory()
                        loadUrl(tappURL.url, RequestPermissionLoadCallback)
                    }

                    if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)) {
                        chaynsWebView!!.getCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)
                            .callback(_event.isSuccess)
                        chaynsWebView!!.removeCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)
                    }
                }
            }
        })
    }


    @Subscribe
    fun onLoggedOutEvent(_event: OnLoggedOutEvent) {
        if (chaynsWebView!!.activity == null) return

        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                //Reload
                chaynsWebView!!.checkAccessTokenChange()
            }
        })
    }

    /**
     * A pending LOGIN callback gets a success response with the web token and is removed; the !!
     * throws if no token exists. On success or already-logged-in, the access token check runs. On
     * a first load it runs only for tabs that load on first show, or when no tab is set.
     */
    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        val callback = chaynsWebView!!.getCallback(ChaynsWebViewCallback.LOGIN)

        if (callback != null) {
            val response = TobitLoginResponse(
                TobitLoginCall.STATES.SUCCESS,
                LoginManager.getInstance()!!.webToken!!
            )

            chaynsWebView!!.getCallback(ChaynsWebViewCallback.LOGIN).callback(response)

            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.LOGIN)
        }

        if (_event.getLoginState() == TobitLoginCall.STATES.SUCCESS
            || _event.getLoginState() == TobitLoginCall.STATES.ALREADY_LOGGED_IN
        ) {
            if (chaynsWebView!!.activity != null) {
                if (isFirstLoad) {
                    val tab =
                        if (tag is Tab) tag as Tab? else null
                    if (tab == null || tab.loadOnFirstShow()) {
                        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                //Reload
                                chaynsWebView!!.checkAccessTokenChange()
                            }
                        })
                    }
                } else {
                    chaynsWebView!!.activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            //Reload
                            chaynsWebView!!.checkAccessTokenChange()
                        }
                    })
                }
            }

            if (hasInitiateFacebookConnect) {
                //Rufe FB Call auf
                if (chaynsWebView!!.activity != null) {
                    chaynsWebView!!.activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            val fbID = LoginManager.getInstance()!!.FBID
                            // Quotes in the name are escaped. With ID "12" and name X the result
                            // is "12","X","0", which JSONObject.quote turns into a single
                            // JavaScript string argument.
                            val fbName =
                                (LoginManager.getInstance()!!.name ?: "").replace(
                                    "\"",
                                    "\\\""
                                ).trim { it <= ' ' }

                            var strFacebookConnectResponse = "\"" + (fbID ?: "") + "\""
                            strFacebookConnectResponse += ",\"$fbName\""
                            strFacebookConnectResponse += ",\"0\""

                            evaluateJavascript(
                                "facebookLogin(" + JSONObject.quote(strFacebookConnectResponse) + ")",
                                null
                            )

                            hasInitiateFacebookConnect = false
                        }
                    })
                }
            }
        }
    }

    /**
     * A registered BLUETOOTH callback takes precedence. Otherwise the device JSON is passed
     * unquoted to the page function, as an object literal.
     */
    @Subscribe
    fun onBluetoothDeviceFoundEvent(_event: OnBluetoothDeviceFoundEvent) {
        if (chaynsWebView!!.activity == null) return

        if (bluetoothCallback == null && !chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH))
            return


        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH)
                        .callback(_event.getDevice())
                } else {
                    evaluateJavascript(
                        bluetoothCallback + "(" + _event.getDevice().toJSON() + ")",
                        null
                    )
                }

            }
        })
    }

    /**
     * BLUETOOTH_CONNECT takes precedence. Otherwise the data reaches the page function as a quoted
     * JavaScript string.
     */
    @Subscribe
    fun onBluetoothDeviceReadDataEvent(_event: OnBluetoothDeviceReadDataEvent) {
        if (chaynsWebView!!.activity == null) return

        if (bluetoothCallback == null
            && !chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
        )
            return


        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                Log.v(
                    TAG, "Bluetooth Data",
                    LogData().add("data", _event.getData())
                )

                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
                        .callback(_event.getData())
                } else {
                    evaluateJavascript(bluetoothCallback + "(" + JSONObject.quote(_event.getData()) + ")", null)
                }
            }
        })
    }

    /**
     * The error goes to the first registered callback among connect, scan and write, and that
     * callback is then removed. Without any of them, the page function receives the error in
     * single quotes and the function name is cleared, which stops further Bluetooth events.
     */
    @Subscribe
    fun onBluetoothErrorEvent(_event: OnBluetoothErrorEvent) {
        if (chaynsWebView!!.activity == null) return

        if (bluetoothCallback == null
            && !chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
            && !chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH)
            && !chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)
        )
            return


        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
                        .callback(_event.getError())
                    chaynsWebView!!.removeCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
                } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH)
                        .callback(_event.getError())
                    chaynsWebView!!.removeCallback(ChaynsWebViewCallback.BLUETOOTH)
                } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)
                        .callback(_event.getError())
                    chaynsWebView!!.removeCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)
                } else {
                    evaluateJavascript(bluetoothCallback + "('" + _event.getError() + "')", null)
                    bluetoothCallback = null
                }
            }
        })
    }

    /**
     * Unlike the other Bluetooth handlers, this calls BLUETOOTH directly on the event's thread and
     * does not remove it.
     */
    @Subscribe
    fun onBluetoothScanFinishedEvent(_event: OnBluetoothScanFinishedEvent) {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH).callback(_event.isScanFinished())
        }
    }

    @Subscribe
    fun onAudioStreamStatusChangedEvent(_event: OnAudioStreamStatusChangedEvent) {
        // If the event carries an error type, the return value holds the stream URL, the error and
        // its description; otherwise it holds the stream URL and the status.
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED).callback(
                if (_event.getErrorType() != null) GetRadioInfoCall.GetRadioInfoRetValue(_event.getStreamUrl(), _event.getErrorType(), _event.getDescription())
                else GetRadioInfoCall.GetRadioInfoRetValue(_event.getStreamUrl(), _event.getStatus())
            )
        }
    }

    @Subscribe
    fun onBluetoothEnabledCallback(_event: OnBluetoothEnabledCallback) {
        if (chaynsWebView!!.activity == null) return

        // The enabled state is read before posting. The callback is checked again on the UI thread
        // because it may be removed in the meantime, and it is one-shot.
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
            val enabled = BluetoothManagerOld.getInstance().isBluetoothEnabled
            chaynsWebView!!.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
                        chaynsWebView!!.getCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)
                            .callback(enabled)
                        chaynsWebView!!.removeCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)
                    }
                }
            })
        }
    }

    /**
     * Does nothing for views without a Tab or with an empty tab URL, or while a picture is being
     * chosen; onChoosePictureEvent clears that flag.
     */
    fun facebookReload() {
        Log.v(TAG, "facebookReload")

        val tab = tag

        if (tab !is Tab) {
            Log.e("reload: ", "Args waren null!")
            return
        }

        if (TextUtils.isEmpty(tab.url)) {
            Log.v("reload: ", "Kein URLTab")
            return
        }

        if (!chaynsWebView!!.isChoosePicture()) {
            chaynsWebView!!.checkAccessTokenChange()
        }
    }

    fun setForceReloadOnNextLoad(_bForceReload: Boolean) {
        Log.v(TAG, "setForceReloadOnNextLoad")
        forceReload = _bForceReload
    }

    /**
     * The checks run in this order: pending tapp callbacks, access token change, a registered
     * token-change callback, then the refresh markers. Only when all of them pass is the tab URL
     * reloaded, with the history marked for clearing.
     */
    override fun reload() {
        Log.v(TAG, "relaod")


        val tab = tag as Tab?

        if (tab == null) {
            Log.v(TAG, "Reload canceled -> args null")
            return
        }

        val url = tab.url

        if (TextUtils.isEmpty(url)) {
            Log.v(TAG, "Reload canceled -> No tapp URL")
            return
        }

        // JavaScript stored for the tapp, for example by onNFCCardRecognitionEvent, is run instead
        // of reloading and is then removed, so it runs only once.
        if (tab.isUrlLoaded && SlitteApp.getTappCallbacks(tab.tappID) != null) {
            val javascriptCode = SlitteApp.getTappCallbacks(tab.tappID)

            if (javascriptCode != null)
                evaluateJavascript(javascriptCode, null)

            SlitteApp.removeTappCallbacks(tab.tappID)

            return
        }

        if (chaynsWebView!!.checkAccessTokenChange()) {
            return
        }

        // A page that listens for token changes suppresses reloads unless
        // setForceReloadOnNextLoad(true) was called.
        if (chaynsWebView!!.getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null && !forceReload) {
            return
        }


        // ##norefresh## beats ##refresh##. A tab that has already loaded reloads only when
        // ##refresh## is present and ##norefresh## is absent; a tab that has not loaded always
        // reloads.
        if (!forceReload) {
            val bReloadNotAllowed = url!!.lowercase(Locale.ROOT).contains("##norefresh##")
            val bReloadAllowed = !bReloadNotAllowed && url.lowercase(Locale.ROOT).contains("##refresh##")

            if (tab.isUrlLoaded && !bReloadAllowed) {
                Log.v(TAG, "Reload canceled -> Reload not allowed")
                return
            }
        }

        forceReload = false

        isClearHistory = true

        loadUrl(url, ReloadCallback(tab))
    }


    /**
     * Normalises the prefix before storing. If the tab URL has "?", every "?" in the params
     * becomes "&", so "?a=1" becomes "&a=1". If it has none, the params are given a leading "?",
     * so "&a=1" becomes "?a=1".
     */
    fun setAdditionalParams(_strParams: String) {
        Log.v(
            TAG, "setAdditionalParams",
            LogData().add("strParams", _strParams)
        )

        val tab = tag

        if (tab !is Tab) {
            Log.e("setAdditionalParams", "Args waren null!")
            return
        }

        val strURL = tab.url

        if (TextUtils.isEmpty(strURL)) {
            Log.v("setAdditionalParams", "Kein URLTab")
            return
        }

        var strParams = _strParams

        if (strURL!!.contains("?")) {
            if (strParams.startsWith("?")) {
                strParams = strParams.replace("?", "&")
            }
        } else {
            if (!strParams.startsWith("?")) {
                if (strParams.startsWith("&"))
                    strParams = strParams.substring(1)

                strParams = "?$strParams"
            }
        }

        SlitteApp.addTappURLParam(tab.tappID, strParams)
    }

    /**
     * When an account was read, PERSONID gets its person ID; otherwise PERSONID gets the RFID, or
     * "" if there is none. RFID then separately gets the RFID, so with both callbacks and no
     * account, both receive the same string.
     */
    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")
        if (chaynsWebView!!.activity == null) return

        chaynsWebView!!.activity.runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RFID) || chaynsWebView!!.hasCallback(
                        ChaynsWebViewCallback.NFC_PERSONID
                    )
                ) {
                    if (_event.getAccount() != null) {
                        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {
                            chaynsWebView!!.getCallback(ChaynsWebViewCallback.NFC_PERSONID)
                                .callback(_event.getAccount().getPersonId())
                        }
                    } else {
                        val strRFID = if (_event.getRFID() != null) _event.getRFID() else ""

                        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {
                            chaynsWebView!!.getCallback(ChaynsWebViewCallback.NFC_PERSONID)
                                .callback(strRFID)
                        }
                    }
                }

                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                    val strRFID = if (_event.getRFID() != null) _event.getRFID() else ""

                    if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                        chaynsWebView!!.getCallback(ChaynsWebViewCallback.NFC_RFID)
                            .callback(strRFID)
                    }
                }
            }
        })
    }

    /**
     * UPLOAD_IMAGE is one-shot. The choose-picture flag is always cleared, even if no callback was
     * waiting.
     */
    @Subscribe
    fun onChoosePictureEvent(_event: OnChoosePictureEvent) {
        chaynsWebView!!.getActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)
                        .callback(_event.getURL())

                    chaynsWebView!!.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)
                }
                chaynsWebView!!.setIsChoosePicture(false)
            }
        })
    }

    /**
     * FILE_CHOOSER is one-shot, and the upload server URL is reset only when that callback
     * existed.
     */
    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {
        chaynsWebView!!.getActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                    chaynsWebView!!.getCallback(ChaynsWebViewCallback.FILE_CHOOSER)
                        .callback(event.getResponse())

                    chaynsWebView!!.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
                    chaynsWebView!!.setFileUploadServerUrl(null)
                }
            }
        })
    }

    @Subscribe
    fun onNFCReceivedFromSystemIntent(event: OnNFCReceivedFromSystemIntentEvent) {
        // the page turned card recognition on: the service reports the card while it is held to the device
        if (isNFCRecognitionOn) {
            // The service receives the system NFC intent plus the vibration and interval settings
            // that the page configured on the bridge.
            context.startService(Intent(context, NFCRecognitionCheckService::class.java)
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_NFC_DATA, event.intent)
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_VIBRATE, chaynsWebView!!.getNFCRecognitionVibrate())
                .putExtra(NFCRecognitionCheckService.INTENT_EXTRA_INTERVAL, chaynsWebView!!.getNFCRecognitionInterval()))
        }
    }

    /**
     * The event is forwarded to NFC_RECOGNITION. On a disconnect with a silent-disconnect script
     * set, that script is stored as the tapp callback that reload() runs, and it is then cleared.
     * Any other event discards the tab's stored tapp callbacks.
     */
    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION).callback(event)
        }

        if (chaynsWebView!!.getNFCSilentDisconnectCallback() != null && !event.isConnected()) {
            if (this.tag is Tab) {
                SlitteApp.addTappCallback(
                    (this.tag as Tab).tappID,
                    chaynsWebView!!.getNFCSilentDisconnectCallback()
                )
                chaynsWebView!!.setNFCSilentDisconnectCallback(null)
            }
        } else {
            if (this.tag is Tab) {
                SlitteApp.removeTappCallbacks((this.tag as Tab).tappID)
            }
        }
    }

    /**
     * Posted to the view's message queue. The push message is inserted unquoted, so it must be a
     * valid JavaScript expression, and it becomes the event's chaynsData.
     */
    @Subscribe
    fun onPushArrivedEvent(event: OnPushArrivedEvent) {
        post(object : Runnable {
            override fun run() {
                val jsCode = ("var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});"
                        + "if (typeof chaynsEventPush != 'undefined'){"
                        + "chaynsEventPush.chaynsData = "
                        + event.getPushMessage()
                        + ";"
                        + "window.dispatchEvent(chaynsEventPush);"
                        + "}")

                evaluateJavascript(jsCode, null as ValueCallback<String?>?)
            }
        })
    }

    @Subscribe
    fun onDavidServerChangedEvent(event: OnDavidServerChangedEvent) {
        // Reports the current default server to the page's DAVID_SERVER_CHANGE callback.
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)
                .callback(DavidServerResponse(SlitteApp.getDefaultServer()))
        }
    }

    /**
     * This forwarder and the two below it pass their argument unchanged to a page callback, and
     * only when that callback is registered; none of them removes it.
     */
    fun closeInternalFired(_object: String?) {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL).callback(_object)
        }
    }

    fun closeCommunicationViewFired(_object: String?) {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)
                .callback(_object)
        }
    }

    fun fireSpeechToTextCallback(text: ArrayList<String?>?) {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT).callback(text)
        }
    }

    fun fireQRCodeResult(_result: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        if (chaynsWebViewClient.getErrorWhileLoading()) {
            val url = Uri.parse(this.url)
                .buildUpon()
                .appendQueryParameter("tappAction", "cc")
                .appendQueryParameter("ccUrl", _result)
                .build()
                .toString()

            loadUrl(url)
        } else {
            this.fireQRCodeResult(
                QRScanCall.QRScanCallResponse(
                    _result,
                    geoLocation,
                    0
                )
            )
        }
    }

    /**
     * The order of precedence is: the web dialog's QR_CODE_ADVANCED, then this view's
     * QR_CODE_ADVANCED, then QR_CODE. The advanced callbacks are one-shot. QR_CODE stays
     * registered in the chayns app, so the scanner can be used again. With no callback registered,
     * the result is dropped and the scanner stays open.
     */
    fun fireQRCodeResult(result: Any?) {
        val dialogWebView = WebDialog.getInstance()?.webViewDialog
        if (dialogWebView != null && dialogWebView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            WebDialog.getInstance()?.webViewDialog?.chaynsWebView
                ?.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)?.callback(result)


            SlitteActivity.getInstance()?.closeSlidingQRScanner()


            WebDialog.getInstance()?.webViewDialog?.chaynsWebView
                ?.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
                .callback(result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE)
                .callback(result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()



            if (!SlitteApp.isChaynsApp()) {
                chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE)
            }
        }
    }

    /**
     * Clears only this view's advanced QR callback; the web dialog's own callback is not touched.
     */
    fun clearQRScannerCallback() {
        if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollCallback?.onScroll(l, t)
    }

    fun setOnScrollListener(_listener: OnScrollWebViewCallback?) {
        onScrollCallback = _listener
    }

    /**
     * Consumed by executeTappActionCallBack and cleared early in each new page load.
     */
    override fun setTappActionCallback(_callback: Callback<Map<String, Any>>) {
        tappActionCallback = _callback
    }

    override fun setActionCallback(_callback: Callback<Map<String, Any>>, _type: SetActionCallbackCall.ActionTypes) {
        if (_type === SetActionCallbackCall.ActionTypes.MAIL) {
            mailActionCallback = _callback
        }
    }

    /**
     * Returns true only when a callback is set, the URI is non-null and it has a tappAction
     * parameter. For example, "?tappAction=open&id=7" passes {tappAction=open, id=7}. The callback
     * stays set for later URIs.
     */
    fun executeTappActionCallBack(_uri: Uri?): Boolean {
        //Wenn die Methode nicht gesetzt wurde, blockiere fortsetzen und kehre direkt zurück
        if (tappActionCallback == null) return false

        //Wenn der URI null ist, kehre zurück
        if (_uri == null) return false

        //Wenn die URI keinen Parameter beinhaltet, kehre zurück
        val params = _uri.queryParameterNames
        if (!params.contains("tappAction")) return false

        val resposeArgs: MutableMap<String, Any> = HashMap()

        //Sammle alle Parameter
        params.forEach { t ->
            val value = _uri.getQueryParameter(t)
            value?.let { resposeArgs.put(t, it) }
        }

        Log.d(TAG, "executeTappActionCallBack", LogData().add("uri", _uri.toString()))

        tappActionCallback!!.callback(resposeArgs)

        return true
    }

    /**
     * A case-insensitive substring check on the whole URI avoids a rebuild when no name appears.
     * Otherwise scheme, authority, path, fragment and the remaining parameters are copied; names
     * match after trimming and lowercasing. Each remaining name keeps only its first value, so
     * "a=1&a=2" becomes "a=1".
     */
    fun removeQueryParameter(_uri: Uri, vararg _parameters: String): Uri {
        if (_parameters.isEmpty()) return _uri

        var hasParams = false

        val url = _uri.toString().lowercase(Locale.ROOT)

        for (parameterName in _parameters) {
            if (url.contains(parameterName.lowercase(Locale.ROOT))) {
                //Contains a parameter. Set flag to true and break
                hasParams = true
                break
            }
        }

        if (!hasParams) return _uri

        val builder = Uri.Builder()
            .scheme(_uri.scheme)
            .authority(_uri.authority)
            .path(_uri.path)
            .encodedFragment(_uri.fragment)

        for (param in _uri.queryParameterNames) {
            val normalizedParam = param.trim { it <= ' ' }.lowercase(Locale.ROOT)
            if (_parameters.none { it.trim { c -> c <= ' ' }.lowercase(Locale.ROOT) == normalizedParam }) {
                builder.appendQueryParameter(param, _uri.getQueryParameter(param))
            }
        }

        return builder.build()
    }


    /**
     * If loading has already finished, the callback fires at once with true for success. Either
     * way it stays stored for callWebviewLoadedCallback.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) {
        webviewLoadedCallback = callback

        if (!isWebViewLoading) {
            callback?.callback(!chaynsWebViewClient.getErrorWhileLoading())
        }
    }

    fun callWebviewLoadedCallback(value: Boolean) {
        webviewLoadedCallback?.callback(value)
    }

    fun disableChaynsWebViewClientErrorPage() {
        chaynsWebViewClient!!.setDisableErrorPage(true)
    }

    fun disableChaynsWebViewClientLongLoadTimeout() {
        chaynsWebViewClient!!.setDisableLongLoadTimeout(true)
    }

    fun didWebViewLoadErrorOccur(): Boolean {
        return chaynsWebViewClient.getErrorWhileLoading()
    }

    /**
     * Starts the load check chain only when an activity exists, the site view is not yet created,
     * and the tab is not marked as preloaded. After one second the page reports its body child
     * count through LoadChecker.childCount.
     */
    fun checkChaynsLoaded(tabId: Int) {
        val activity = SlitteActivity.getInstance() ?: return

        if (SlitteActivity.getInstance()?.isChaynsSiteViewCreated == true) return

        //Prüfe nach einer Sekunde, ob die Seite Inhalt hat
        if (activity.preLoadPagesStatus[tabId] == null || activity.preLoadPagesStatus[tabId] == false) {
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    loadUrl("javascript: var count = document.body.childNodes; LoadChecker.childCount(count.length);")
                }
            }, 1000)
        }
    }

    interface OnScrollWebViewCallback {
        fun onScroll(l: Int, t: Int)
    }

    /**
     * The page calls these through the WebView's JavaScript bridge thread, so follow-up work is
     * posted to the main looper. An empty body forces a tapp reload after one second. Otherwise,
     * one second later, onLoaded receives the type of chayns.env.device.model, and any value other
     * than "undefined" marks the tab as preloaded.
     */
    class LoadChecker(var activity: Activity, var webView: ChaynsWebView, var tabId: Int) {
        @JavascriptInterface
        fun onLoaded(result: String) {
            if (result.equals("undefined")) {
                activity.runOnUiThread(OnLoadedRunnable)
            } else {
                if (SlitteApp.isChaynsApp() && SlitteActivity.getInstance() != null) {
                    SlitteActivity.getInstance()!!.preLoadPagesStatus[tabId] = true
                }
            }
        }

        @JavascriptInterface
        fun childCount(result: Int) {
            if (result < 1) {
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        SlitteActivity.getInstance()?.forceReloadTapp(tabId)
                    }
                }, 1000)
            } else {

                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        webView.loadUrl("javascript: LoadChecker.onLoaded(typeof chayns.env.device.model);")
                    }
                }, 1000)
            }
        }
    }

    object OnLoadedRunnable : Runnable {
        override fun run() {
        }
    }

    /**
     * mTempCustomView is non-null while fullscreen video is shown, and canGoBack, goBack, onPause
     * and stopHTML5Video read that state through isCustomViewActive.
     */
    open inner class ChaynsWebChromeClient : WebChromeClient() {
        val webView: ChaynsWebView
            get() = this@ChaynsWebView

        private var mTempCustomView: View? = null

        private var customViewContainer: FrameLayout? = null

        private var mCallback: WebChromeClient.CustomViewCallback? = null
        private var mVideoProgressView: View? = null

        val isCustomViewActive: Boolean
            get() = this.mTempCustomView != null

        /**
         * Popups get a plain WebView with their own client and download listener instead of this
         * class. Returning true tells the WebView that the transport was filled in.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            val newwebapp = WebView(chaynsWebView!!.getActivity())
            newwebapp.setWebViewClient(CreateWindowWebViewClient(this))
            newwebapp.setDownloadListener(CreateWindowDownloadListener(this))
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newwebapp
            resultMsg.sendToTarget()
            return true
        }


        override fun onPermissionRequest(request: PermissionRequest) {
            chaynsWebView!!.getActivity().runOnUiThread(PermissionRunnable(request))
        }

        /**
         * Does nothing unless a view is showing. Otherwise it hides and removes the view, restores
         * the action bar, clears the state, and tells the WebView that the view is gone.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()

            if (mTempCustomView == null) return

            if (customViewContainer != null) {
                customViewContainer!!.visibility = View.GONE
                mTempCustomView!!.visibility = View.GONE
                customViewContainer!!.removeView(mTempCustomView)
            }


            val activity = chaynsWebView!!.getActivity()
            if (activity is BaseFragmentActivity) {
                val supportActionBar = (activity as BaseFragmentActivity).supportActionBar
                supportActionBar?.show()
            }

            mTempCustomView = null

            mCallback?.onCustomViewHidden()
        }

        /**
         * A 1×1 ARGB bitmap starts fully transparent, so no poster image is drawn before the video
         * plays.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        override fun getVideoLoadingProgressView(): View? {
            if (mVideoProgressView == null) {
                val inflater = LayoutInflater.from(context)
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
            }
            return mVideoProgressView
        }

        /**
         * Mirrors the title into the activity. Only on WebViews with known caching issues, a "not
         * available" title while the network is up clears the cache, and ReceivedTitleRunnable
         * runs one second later.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            chaynsWebView!!.getActivity().title = title

            if (title.isEmpty()) return

            if (!SlitteApp.isWebViewWithKnownCachingIssues()) return

            //Wenn der Titel nicht verfügbar ist
            if (title.equals(
                    "Webseite nicht verfügbar",
                    true
                ) && StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())
            ) {
                //Clear Cache
                SlitteApp.clearCache()

                Handler().postDelayed(ReceivedTitleRunnable(this), 1000)
            }
        }


        /**
         * Window progress uses a range of 0 to 10000, so the page's 0 to 100 is scaled by 100; for
         * example, 45 becomes 4500.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            chaynsWebView!!.getActivity().window.setFeatureInt(
                Window.FEATURE_PROGRESS,
                newProgress * 100
            )
        }

        /**
         * Grants every origin geolocation for this request only, because the third argument false
         * stops the grant from being remembered.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            callback.invoke(origin, true, false)
        }

        /**
         * Each ERROR-level message is matched against every error listener key it contains, and
         * each match gets line, column 0, source and text. Independently of level,
         * "net::ERR_FAILED" clears the cache on affected WebViews and schedules
         * ConsoleErrorRunnable after two seconds.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val log = consoleMessage.message()
            if (log == null) {
                return super.onConsoleMessage(consoleMessage)
            }

            if (chaynsWebView!!.getErrorListener() != null) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    val errorListener = chaynsWebView!!.getErrorListener()

                    for ((key, value) in errorListener) {
                        if (log.contains(key)) {
                            val response = AddErrorListenerCall.AddErrorListenerCallResponse(
                                consoleMessage.lineNumber(),
                                0,
                                consoleMessage.sourceId(),
                                log
                            )

                            value.callback(response)
                        }
                    }
                }
            }

            if (log.contains("net::ERR_FAILED")) {
                if (SlitteApp.isWebViewWithKnownCachingIssues()) {
                    SlitteApp.clearCache()
                }


                Handler().postDelayed(ConsoleErrorRunnable(this), 2000)
            }

            return super.onConsoleMessage(consoleMessage)
        }


        /**
         * A second fullscreen request is rejected while one is showing. The view is placed in the
         * activity's HTML5VideoContainer and the action bar is hidden. Without a
         * BaseFragmentActivity or that container, the request is ended at once through the
         * callback.
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            super.onShowCustomView(view, callback)

            if (this.mTempCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            this.mTempCustomView = view

            val activity = chaynsWebView!!.getActivity()
            if (activity is BaseFragmentActivity) {
                customViewContainer = activity.HTML5VideoContainer

                if (customViewContainer == null) {
                    callback.onCustomViewHidden()
                    return
                }

                customViewContainer!!.visibility = View.VISIBLE
                customViewContainer!!.addView(view)
                mCallback = callback


                val supportActionBar = activity.supportActionBar
                supportActionBar?.hide()
            } else {
                callback.onCustomViewHidden()
            }
        }
    }

    companion object {
        const val FILECHOOSER_RESULTCODE = 4
        const val GEOLOCATION_RESULTCODE = 5
        const val INTENT_ACTION_BLUETOOTH_ENABLE = 16
        /**
         * Log tag used throughout this class.
         */
        val TAG: String = ChaynsWebView::class.java.name

        const val JS_PARAMS_ON_LOAD: String = "onLoad"

        const val JS_PARAMS_ON_FOCUS: String = "onFocus"

        const val JS_PARAMS_ON_LEAVE: String = "onLeave"
    }
}
