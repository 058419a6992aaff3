/*
 * A WebView that loads the codes web app with a custom user agent and auth headers, lets that page
 * call native features through a list of call factories, and hands QR scan results back to the
 * page. init builds a ChaynsCallsImpl bound to this view, registers the factories, sets the user
 * agent and clients, then starts the first load. Any load error sets reloadForError, so the next
 * scan result first reloads the page and parks the intent in temporaryIntent; onPageFinished
 * replays it once the page is ready. reload goes through checkReloadOnRenewToken, so a changed
 * access token causes a fresh load with new headers instead of a plain reload.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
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
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData

import java.util.ArrayList
import java.util.HashMap

class ChaynsCodesWebView : BaseChaynsWebView {
    /**
     * WebView which loads chayns-codes site.
     *
     * @param _context The context to attach.
     */
    constructor(_context: Context?) : super(_context) {
        init()
    }

    /**
     * WebView which loads chayns-codes site.
     *
     * @param _context The context to attach.
     * @param attrs   The attrs received with xml.
     */
    constructor(_context: Context, attrs: AttributeSet) : super(_context, attrs) {
        init()
    }

    /**
     * WebView which loads chayns-codes site.
     *
     * @param _context The context to attach.
     * @param attrs    The attrs received with xml.
     * @param defStyle The default style.
     */
    constructor(_context: Context?, attrs: AttributeSet?, defStyle: Int) : super(_context, attrs, defStyle) {
        init()
    }

    /**
     * Bridge created in init; later methods dereference it with !!, relying on every constructor
     * having called init.
     */
    internal var chaynsWebView: ChaynsCallsImpl? = null

    private var mChaynsCalls: ChaynsCalls? = null
    private var mGeneralCallsInterface: GeneralCallsInterface? = null

    /**
     * Scan result held while the page reloads after an error; onPageFinished consumes and clears
     * it.
     */
    private var temporaryIntent: Intent? = null
    /**
     * Set by loadCodesAPI; until then reload does nothing.
     */
    private var isInitialized = false
    /**
     * Set by any failed request, including subresources; cleared in initFactories and when
     * handleQRCodeResult starts its recovery reload.
     */
    internal var reloadForError = false

    private fun init() {
        // The context is cast to Activity, so building this view from a non-Activity context
        // throws a ClassCastException.
        chaynsWebView = ChaynsCallsImpl(this, context as Activity, TabManager.getINSTANCE().getTapp(SlitteActivity.firstTappId), null, null)

        // initFactories must run after chaynsWebView is assigned, because it dereferences the
        // bridge with !!.
        mChaynsCalls = ChaynsCalls(initFactories())
        mGeneralCallsInterface = GeneralCallsInterface(mChaynsCalls, chaynsWebView)
        if (chaynsWebView != null) {
            chaynsWebView!!.setBackgroundColor(Color.TRANSPARENT)
        }
        val webSettings = super.getSettings()
        var userAgent = webSettings.userAgentString
        // The two site id resources are joined with a hyphen, e.g. "A" and "B" give "A-B".
        val siteId: String = context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2)
        val locationId = context.resources.getInteger(R.integer.locationid)
        val appVersionCode = StaticMethods.getVersionCode(context).toString()
        val huaweiServicesVersionCode = SlitteApp.huaweiServicesVersionCode
        // A value of -1 means no HMS version is known; otherwise " hms/<code>" is appended.
        if (huaweiServicesVersionCode != -1) {
            userAgent += " hms/"
            userAgent += huaweiServicesVersionCode
        }
        userAgent += " chayns/"
        // With version code 1234, location id 5 and site id "A-B" this appends " chayns/1234 (App;
        // 5; A-B)".
        userAgent += "$appVersionCode (App; $locationId; $siteId)"
        // Build types whose name contains "hockeyapp" or "debug" add an " internal" marker.
        if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug")) {
            userAgent += " internal"
        }
        webSettings.userAgentString = userAgent
        webSettings.setGeolocationEnabled(true)
        webSettings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Runs after every finished page load, so the codes API is prepared again after
                // each reload, before any pending scan result is replayed.
                ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView!!)
                if (temporaryIntent != null) {
                    handleQRCodeResult(temporaryIntent!!)
                }
                // Cleared after the replay, so a stored intent is delivered at most once.
                temporaryIntent = null
            }

            // This overload is reported for every failed request, subresources included, not only
            // the main page.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                val wvURL = request.url.toString()
                val logData: LogstashData = LogstashData()
                    .add("url", wvURL)
                    .add("errorCode", error.errorCode)
                    .add("description", error.description)
                val loginManager = LoginManager.getInstance()
                if (loginManager != null) {
                    val personID = loginManager.personID
                    if (personID != null) {
                        logData.setPersonId(personID)
                    }
                }
                // Only three known URLs are logged; failures of other requests are not logged but
                // still set the error flag below.
                if (wvURL == ChaynsCodesHelper.getChaynsAPIURL(context)) {
                    Log.e(TAG, "Failed to load chaynsAPI", logData)
                } else if (wvURL == ChaynsCodesHelper.getChaynsCodesAPIUrl(context)) {
                    Log.e(TAG, "Failed to load codesAPI", logData)
                } else if (wvURL.contains("https://webapi.example/ChaynsCodeAdministration/v1.0/Chaynscode/")) {
                    Log.e(TAG, "Failed to resolve chayns code", logData)
                }
                reloadForError = true
                super.onReceivedError(view, request, error)
            }
        }
        setWebChromeClient(ChaynsCodesWebViewInitClosure2())
        loadCodesAPI()
    }

    /**
     * Returns false while the web token is expired. Returns true only when the bridge reports a
     * changed access token; the fresh load is then posted to the main thread so the new token goes
     * into the headers.
     */
    fun checkReloadOnRenewToken() : Boolean{
       if (LoginManager.getInstance().isWebTokenExpired){
           return false
       }
       chaynsWebView?.let {
           if (it.checkAccessTokenChange()){
               Log.i(TAG, "Reload CodesAPI after token expired.", LogstashData().setPersonId(LoginManager.getInstance().personID ?: "null"))
               Handler(Looper.getMainLooper()).post { loadCodesAPI() }
               return true
           }
       }
        return false
    }

    override fun reload() {
        // A plain reload happens only if no token-driven reload was scheduled, the token is valid
        // and a first load has been made; in every other case this does nothing itself.
        if (!checkReloadOnRenewToken() && !LoginManager.getInstance().isWebTokenExpired && isInitialized) super.reload()
    }


    private fun loadCodesAPI() {
        // Headers go only with this loadUrl request; a plain reload does not rebuild them, which
        // is why token changes need a fresh load.
        val headers: MutableMap<String, String> = HashMap()
        val webToken = LoginManager.getInstance().webToken
        if (webToken != null) {
            headers["Authorization"] = "Bearer $webToken"
        }
        headers["X-mychanys"] = StaticMethods.getVersionCode(SlitteApp.appContext).toString()
        // The header value is the string "1".
        headers["chayns-login"] = 1.toString()
        val url: String =
            context.resources.getString(R.string.chayns_codes_api_webview_url)
        // The load is posted to the view's message queue; URL placeholders are replaced first, and
        // a null result means nothing is loaded.
        post {
            val url1 =
                SlitteURLHelper.replaceURLParams(url)
            if (url1 != null) {
                loadUrl(url1, headers)
            }
        }
        // Set at once, before the posted load runs and even if the URL resolves to null.
        isInitialized = true
    }


    /**
     * Builds the factory list handed to ChaynsCalls; every factory except the beacon one receives
     * the bridge.
     */
    private fun initFactories(): ArrayList<Any> {
        val tobitCallsFactories = ArrayList<Any>()
        val iChaynsWebView: IChaynsWebView = chaynsWebView!!
        with(tobitCallsFactories) {
            add(ChaynsAudioFactory(iChaynsWebView))
            add(ChaynsBeaconFactory())
            add(ChaynsBluetoothFactory(iChaynsWebView))
            add(ChaynsDataFactory(iChaynsWebView))
            add(ChaynsDialogFactory(iChaynsWebView))
            add(ChaynsLoginFactory(iChaynsWebView))
            add(ChaynsNetworkFactory(iChaynsWebView))
            add(ChaynsNFCFactory(iChaynsWebView))
            add(ChaynsQRCodeFactory(iChaynsWebView))
            add(ChaynsTappFactory(iChaynsWebView))
            add(ChaynsUIActionFactory(iChaynsWebView))
            add(
                ChaynsUIFactory(
                    iChaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
            add(ChaynsGeoLocationFactory(iChaynsWebView))
            add(ChaynsFTLFactory(iChaynsWebView))
            add(ChaynsSumupPaymentFactory(iChaynsWebView))
            add(ChaynsPaymentFactory(iChaynsWebView))
            add(ChaynsDeviceFactory(iChaynsWebView))
            add(ChaynsBleDevicesFactory(iChaynsWebView))
            add(ChaynsCameraRecorderFactory(iChaynsWebView))
            add(ChaynsFlicFactory(iChaynsWebView))
            add(ChaynsBarforceFactory(iChaynsWebView))
            add(ChaynsSpotifyFactory(iChaynsWebView))
            with(ChaynsARFactory.Companion) {
                add(ChaynsARFactory(iChaynsWebView))
                add(ChaynsOtaFactory(iChaynsWebView))
                add(ChaynsCompassFactory(iChaynsWebView))
            }
        }
        // Runs during init, so a fresh view starts without a pending error reload.
        reloadForError = false
        // The !! throws if the flag was never set; when true, plain QR_CODE requests go to
        // qrCodeCallback.
        if (SlitteApp.isEnableSlidingQrScanner!!) {
            chaynsWebView!!.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }
        return tobitCallsFactories
    }

    /**
     * After an error, the page is reloaded and the intent stored; onPageFinished calls this again
     * with the flag cleared. Otherwise the intent is read as a QR code with optional geolocation,
     * or as a CC action JSON result wrapped in CCActionResultWrapper, or, with neither extra
     * present, as an empty result.
     */
    fun handleQRCodeResult(data: Intent) {
        if (reloadForError) {
            loadCodesAPI()
            reloadForError = false
            temporaryIntent = data
            return
        }
        if (data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
            val geoLocation = if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) data.getSerializableExtra(
                QRScannerActivity.INTENT_QR_GEO_RESULT) as RequestGeoLocationCall.GeoLocation? else null
            fireQRCodeResult(
                data.extras!!.getString(CameraActivity.INTENT_QR_CODE_RESULT),
                geoLocation)
        } else if (data.hasExtra("INTENT_CC_ACTION_RESULT")) {
            fireQRCodeResult(CCAction.CCActionResultWrapper(
                BaseUtil.gson.fromJson(
                    data.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement::class.java)))
        } else {
            fireQRCodeResult(null, null)
        }
    }

    /**
     * Wraps code and geolocation into a QRScanCallResponse whose third argument is always 0.
     */
    fun fireQRCodeResult(
        _result: String?,
        geoLocation: RequestGeoLocationCall.GeoLocation?,
    ) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(_result, geoLocation, 0))
    }

    /**
     * Only the first matching callback receives the result: a QR_CODE_ADVANCED callback on the
     * dialog's bridge, then one on this view's bridge, then this view's QR_CODE callback. If none
     * is registered the result is dropped. Each match closes the sliding scanner.
     */
    fun fireQRCodeResult(result: Any?) {
        if (WebDialog.getInstance()
                ?.webViewDialog != null && WebDialog.getInstance()?.webViewDialog
                ?.chaynsWebView != null && WebDialog.getInstance()
                ?.webViewDialog?.chaynsWebView
                ?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true
        ) {
            WebDialog.getInstance()?.webViewDialog?.chaynsWebView
                ?.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)?.callback(result)
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.closeSlidingQRScanner()
            }
            WebDialog.getInstance()?.webViewDialog?.chaynsWebView
                ?.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(result)
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.closeSlidingQRScanner()
            }
            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE).callback(result)
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.closeSlidingQRScanner()
            }
            // In the chayns app the QR_CODE callback stays registered and serves later scans too.
            if (!SlitteApp.isChaynsApp) chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE)
        }
    }

    var b: ByteArray? = null
    /**
     * Created during field initialization, before init runs, so it is ready when initFactories
     * registers it.
     */
    private val qrCodeCallback: IValueCallback<*> = ChaynsCodesWebViewQrCodeCallbackClosure(this)

    companion object {
        @JvmField
        val TAG: String = ChaynsCodesWebView::class.java.name
    }
}
