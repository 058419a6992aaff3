/*
 * Shows a dialog web page in an overlay WebView, passes dialog content to the page's script and
 * returns the user's result through a callback. createWebDialog stores the callback, content and
 * URL on the UI thread. It then either tears down the old view and requests the script's ETag
 * header with isSetup true, or only swaps the URL. DialogWebViewClient.onPageFinished calls
 * showWebDialog while showOnFinishLoading is set; showWebDialog injects the content and attaches
 * rlContainer to the activity's content view. dismissWebViewDialog hides the dialog and hands the
 * result to the one-shot callback. Keyboard and back-press events from the event bus adjust or
 * close the overlay.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.events.OnShowWebDialogEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData

import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Fields are written from UI-thread runnables, from createWebDialog's calling thread and, through
 * postMessage, from the WebView's JavaScript bridge thread.
 */
class WebDialog {

    private val TAG = WebDialog::class.java.name

    /**
     * Activity from the previous createWebDialog; its component name is compared with the new one
     * to decide whether the view must be rebuilt.
     */
    internal var mActivity: Activity? = null
    /**
     * Created in setupWebView and destroyed, though not cleared, by resetWebDialogs.
     */
    var webViewDialog: ChaynsWebView? = null
        internal set
    private var rlContainer: RelativeLayout? = null
    internal var rootView: ViewGroup? = null
    /**
     * One-shot: after any call it is set to null, whether it received a real result or the default
     * buttonType -1 object.
     */
    internal var webDialogCallback: Callback<JsonObject>? = null
    internal var mPostMessageCallback: Callback<String>? = null
    /**
     * Becomes true only in showWebDialog and only when the network is available; create, dismiss
     * and reset set it back to false.
     */
    var isWebDialogIsShown = false
        private set
    /**
     * Full URL built by getUrl, query string included; shouldOverrideUrlLoading lets the WebView
     * itself load only this exact string.
     */
    internal var webDialogServerUrl: String? = null
    /**
     * Either a JSONObject, which is copied, or any object that Gson serializes into a JSON object;
     * anything else makes showWebDialog return without showing.
     */
    internal var webDialogContent: Any? = null
    /**
     * True when there was no earlier activity or the activity class differs; if the package lookup
     * throws, it keeps its previous value.
     */
    internal var newActivity = false
    private var isKeyboardOpen = false
    /**
     * -1 means no margin is saved; otherwise this is the bottom margin the container had before
     * the keyboard opened.
     */
    private var currentBottomMargin = -1
    /**
     * Gate read by onPageFinished: the dialog is shown after a load only while this is true.
     */
    private var showOnFinishLoading = false
    /**
     * Set at the end of setupWebView, even if setup threw; until then checkReloadOnRenewToken does
     * nothing.
     */
    private var isInitialized = false
    internal var eTag: String? = null

    var currentTappId = 0
        private set

    /**
     * True for 200 ms after each createWebDialog. A dismissal in that window increments
     * closedTooSoonCounter and cancels the pending reset. The flag then stays true until the next
     * create, and a counter of 2 forces a full rebuild.
     */
    internal var closedTooSoon = false
    private var closedTooSoonCounter = 0
    /**
     * Bound to the looper of the thread that built this object, or to the main looper if that
     * thread has none.
     */
    private val checkClosedHandler: Handler
    var qrCode: String? = null

    private var vWebDialog: View? = null

    init {
        val looper = Looper.myLooper()
        checkClosedHandler = Handler(looper ?: Looper.getMainLooper())
        // Registration makes the @Subscribe methods below receive keyboard and back-press events.
        EventBus.getInstance().register(this)
    }

    /**
     * Synchronized so that overlapping calls from several threads do not interleave the activity
     * comparison and the field updates that run before the UI-thread block.
     */
    @Synchronized
    fun createWebDialog(
        activity: Activity,
        callback: Callback<JsonObject>,
        showTappBar: Boolean,
        blur: Boolean,
        fixOrientation: Boolean,
        dialogServerUrl: String?,
        dialogContent: Any?,
        postMessageCallback: Callback<String>?,
        qrCode: String?
    ) {
        Log.v(TAG, "createWebDialog " + Gson().toJson(dialogContent))
        // Runs before the new URL is stored, so it checks the WebView loaded for the previous
        // dialog.
        checkReloadOnRenewToken()
        closedTooSoon = true
        this.qrCode = qrCode
        // If no dismissal cancels this runnable, it clears the flag and the counter after 200 ms;
        // dismissWebViewDialog removes it when a close comes too early.
        checkClosedHandler.postDelayed({
            closedTooSoon = false
            closedTooSoonCounter = 0
        }, 200)
        val pm = activity.packageManager
        try {
            val componentInfo = pm.getActivityInfo(activity.componentName, 0)

            val lastActivityName =
                if (mActivity != null) pm.getActivityInfo(mActivity!!.componentName, 0).name else null
            newActivity = if (lastActivityName != null) {
                componentInfo.name != lastActivityName
            } else {
                true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        currentTappId = TabManager.getINSTANCE().currentTappId
        this.mActivity = activity
        // Runs before the new callback is stored, so a caller whose dialog was replaced still
        // receives the buttonType -1 result rather than waiting forever.
        returnDefaultValue()
        if (mActivity != null) {
            // Everything below may run after this method returns; callback, content and URL become
            // visible only once the UI thread executes it.
            mActivity?.runOnUiThread {

                webDialogCallback = callback
                webDialogContent = dialogContent
                mPostMessageCallback = postMessageCallback
                isWebDialogIsShown = false
                // Store the url; a changed url is reloaded in the existing WebView
                val isUrlNew = setWebViewDialogServerUrl(dialogServerUrl)
                if (isUrlNew) {
                    showOnFinishLoading = true
                }
                // Rebuild when nothing was set up yet, the activity class changed, or two
                // dismissals came within 200 ms of creation. Example: counter reaches 2, the next
                // create rebuilds and resets it to 0.
                if (rlContainer == null || newActivity || closedTooSoonCounter >= 2) {
                    // No reusable dialog: rebuild it
                    closedTooSoonCounter = 0
                    resetWebDialogs()
                    // isSetup true marks the ETag check as part of a fresh setup; the false
                    // variant below only rechecks for the existing WebView.
                    checkETagHeader(true)
                } else if (isUrlNew) {
                    checkETagHeader(false)
                }
                
                if (fixOrientation) {
                    // SCREEN_ORIENTATION_LOCKED keeps the current rotation while the dialog is
                    // open.
                    mActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                }

                if (rootView != null) {
                    rootView?.fitsSystemWindows = false
                }
            }
        }
    }

    /**
     * Only acts after setupWebView and with a stored URL. It clears showOnFinishLoading first, so
     * a reload caused by a new token does not pop the dialog up.
     */
    fun checkReloadOnRenewToken() {
        if (!isInitialized) {
            return
        }
        if (TextUtils.isEmpty(webDialogServerUrl)) {
            return
        }
        showOnFinishLoading = false
        if (webViewDialog?.chaynsWebView?.checkAccessTokenChange() == true) {
            Log.i(
                TAG,
                "Reload WebDialog after token expired.",
                LogstashData().setPersonId(LoginManager.getInstance().personID ?: "null")
            )
            //if the accessToken changed, the js client needs to reload
            val url = webDialogServerUrl // local copy of the url
            if (url != null) {
                // Posted to the main looper because WebView calls must happen on the UI thread,
                // while this method is also reached from createWebDialog's calling thread.
                Handler(Looper.getMainLooper()).post(WebDialogCheckReloadOnRenewTokenInlinedLetLambda1(url, this))
            }
        }
    }

    /**
     * Hides the WebView, then recomputes the URL from the default server; a changed result is
     * loaded into the hidden WebView.
     */
    fun setWebViewDialogServerUrl() {
        setVisibility(View.GONE)
        setWebViewDialogServerUrl(null)
    }

    /**
     * @param dialogServerUrl custom WebView server url, null for the default one
     * @return False if there is no activity
     */
    private fun setWebViewDialogServerUrl(dialogServerUrl: String?): Boolean {
        if (mActivity == null) {
            return false
        }

        // Generate new server URL
        val url = getUrl(dialogServerUrl)
        // If we do not have an old URL, we just need to store the new one
        if (TextUtils.isEmpty(webDialogServerUrl)) {
            showOnFinishLoading = true
            webDialogServerUrl = url

        } else if (url != webDialogServerUrl && webViewDialog != null) {
            showOnFinishLoading = false
            webDialogServerUrl = url
            if (url != null) {
                Handler(Looper.getMainLooper()).post(WebDialogSetWebViewDialogServerUrlInlinedLetLambda1(url, this))
            }
        }
        return true
    }


    /**
     * Builds {"buttonType":-1.0} through org.json and then Gson's parser; if parsing fails the
     * callback receives null. Either way the callback is cleared afterwards.
     */
    fun returnDefaultValue() {
        if (webDialogCallback != null) {
            var object1: JsonObject? = null
            try {
                val jsonObject = JSONObject("{\"buttonType\":-1.0}")
                val parser = JsonParser()
                val o = parser.parse(jsonObject.toString())
                object1 = o.asJsonObject
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (webDialogCallback != null) {
                webDialogCallback?.callback(object1)
            }

            webDialogCallback = null
        }
    }

    /**
     * Builds the view tree. rlContainer is inflated without a parent and attached to rootView only
     * in showWebDialog. Both JavaScript interfaces are added before loadUrl, so the page script
     * can reach them on its first load.
     */
    internal fun setupWebView() {
        Log.v(TAG, "setupWebView")


        try {
            // The activity's content FrameLayout, which is why showWebDialog prefers
            // FrameLayout.LayoutParams.
            rootView = mActivity?.findViewById<View>(android.R.id.content) as ViewGroup?

            vWebDialog = mActivity?.layoutInflater?.inflate(R.layout.web_dialog_layout, null)
            rlContainer = vWebDialog?.findViewById(R.id.rlContainer)
            webViewDialog = ChaynsWebView(mActivity, true)
            webViewDialog?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )

            rlContainer?.addView(webViewDialog)

            webViewDialog?.webViewClient = DialogWebViewClient()
            webViewDialog?.setBackgroundColor(Color.TRANSPARENT)

            webViewDialog?.addJavascriptInterface(
                this,
                JS_INTERFACE
            ) // Für Kommunikation via postMessage

            // LoadChecker receives the URL and a header map computed at this moment, so later URL
            // or token changes do not reach it.
            webViewDialog?.addJavascriptInterface(
                LoadChecker(
                    mActivity,
                    webViewDialog!!,
                    webDialogServerUrl,
                    webViewHeaders
                ), "LoadChecker"
            )

            webViewDialog?.settings?.javaScriptEnabled = true
            val serverUrl = webDialogServerUrl
            if (serverUrl != null) {
                webViewDialog?.loadUrl(serverUrl, webViewHeaders)
            }

            webViewDialog?.webChromeClient = object : WebChromeClient() {

                // Returning true claims the request; completing filePathCallback is left to the
                // activity's handler.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance()?.handleWebViewOnShowFileChooser(
                            filePathCallback,
                            fileChooserParams
                        )
                    }

                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Log.v(
                        TAG,
                        "WV Console",
                        LogData().add("console_message", consoleMessage.message())
                    )
                    return super.onConsoleMessage(consoleMessage)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isInitialized = true
    }

    /**
     * Rebuilt on every read, so each load uses the current login token; without a token the
     * Authorization header is simply left out.
     */
    internal val webViewHeaders: Map<String, String>
        get() {
            val headers: MutableMap<String, String> = HashMap()

            val token = LoginManager.getInstance().webToken
            if (token != null) {
                headers["Authorization"] = "Bearer " + token
            }

            headers["X-mychanys"] = "" + StaticMethods.getVersionCode(mActivity) //app version code
            return headers
        }


    /**
     * Posted to the UI thread and applies only to the WebView; rlContainer's own visibility is
     * managed by showWebDialog and hideShowWebDialog.
     */
    fun setVisibility(visibility: Int) {
        if (mActivity != null) {
            mActivity?.runOnUiThread {
                if (webViewDialog != null && webViewDialog != null) {
                    webViewDialog?.visibility = visibility
                }
            }
        }
    }

    /**
     * A blank or null custom URL falls back to the live URL from resources. One trailing slash is
     * removed, so a URL ending in "/dialog/" becomes ".../dialog?colormode=...". colormode is the
     * theme ordinal in non-chayns apps and the activity's location color mode otherwise.
     */
    private fun getUrl(customUrl: String?): String? {
        val settingsManager = SettingsManager.getINSTANCE(mActivity)
        val appTheme = settingsManager.themeMode
        val font = settingsManager.font
        val siteId = SlitteApp.siteID
        val releaseUrl = mActivity?.resources?.getString(R.string.webdialog_url_live)
        var url: String? = customUrl
        if (url == null || TextUtils.isEmpty(url)) {
            url = releaseUrl
        }

        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length - 1)
        }

        val versionName = StaticMethods.getVersionCode(mActivity).toString()
        var colorMode = "0"

        if (!SlitteApp.isChaynsApp) {
            colorMode = appTheme!!.ordinal.toString()
        } else if (SlitteActivity.getInstance() != null) {
            colorMode = SlitteActivity.getInstance()?.locationColorMode?.ordinal.toString()
        }

        // Masks off the alpha byte and prints six uppercase hex digits, e.g. 0xFF005EB8 gives
        // "005EB8".
        val color = String.format("%06X", 0xFFFFFF and SlitteApp.defaultColorSchemeColor)

        val colorScheme = SlitteApp.getColorSchemeID(SlitteApp.defaultColorSchemeColor)

        val displaySize = StaticMethods.getDisplaySize(mActivity)

        return String.format(
            "%s?colormode=%s&color=%s&colorscheme=%s&os=Android&displaysize=%s&lang=%s&fontid=%s&siteId=%s&AppVersion=%s",
            url,
            colorMode,
            color,
            colorScheme,
            displaySize,
            Locale.getDefault().language,
            font,
            siteId,
            versionName
        )

    }

    /**
     * Needs a container and content. JSONObject content is copied via toString; other content goes
     * through Gson and must serialize to a JSON object. Otherwise the method returns without
     * showing anything.
     */
    internal fun showWebDialog() {
        if (rlContainer == null || webDialogContent == null) {
            return
        }
        Log.v(TAG, "showWebDialog")


        var jsonObject: JSONObject? = null

        try {
            if (webDialogContent is JSONObject) {
                jsonObject = JSONObject(webDialogContent.toString())
            } else if (webDialogContent !is JSONObject) {
                val jsonString = Gson().toJson(webDialogContent)
                jsonObject = JSONObject(jsonString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (jsonObject == null) {
            return
        }

        val finalJsonObject = jsonObject

        // The JSON text is inserted directly as an object literal argument of the page's
        // receiveAppCall.
        val finalUrl = "window.dialog.receiveAppCall($finalJsonObject);"

        Handler(Looper.getMainLooper()).post {
            try {
                if (webViewDialog != null) {
                    webViewDialog?.evaluateJavascript(finalUrl, null)
                }
                val resources = mActivity?.resources
                val frameParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                val relativeParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                var paddingBottom = 0
                //check if the app is a slitte app


                if (mActivity is SlitteActivity) {
                    // 55.5 dp in pixels: with density 3.0 this gives 166.5, truncated to 166 px of
                    // bottom margin.
                    val mTobitAppBar = 55.5 * Resources.getSystem().displayMetrics.density
                    paddingBottom = mTobitAppBar.toInt()
                }
                var extra_height = 0
                // add the navigation bar height when the window is laid out without limits
                val windowFlags = mActivity?.window?.attributes?.flags
                // With FLAG_LAYOUT_NO_LIMITS the window draws under the navigation bar, so its
                // height is added to the margin, e.g. 166 + 126 = 292 px.
                if (windowFlags != null && (windowFlags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0) {
                    val id: Int? =
                        resources?.getIdentifier("navigation_bar_height", "dimen", "android")
                    // getIdentifier returns 0 when the dimension does not exist, hence the id > 0
                    // check.
                    if (id != null && id > 0) {
                        extra_height = resources?.getDimensionPixelSize(id)!!
                    }
                }

                paddingBottom += extra_height

                frameParams.bottomMargin = paddingBottom
                relativeParams.bottomMargin = paddingBottom


                // The first show attaches the container; later shows only update the bottom margin
                // on whichever parameter type the parent assigned.
                if (rlContainer?.parent == null) {
                    rootView?.addView(rlContainer, frameParams)
                } else {
                    if (rlContainer?.layoutParams is FrameLayout.LayoutParams) {
                        val frameLayoutParams =
                            rlContainer?.layoutParams as FrameLayout.LayoutParams
                        frameLayoutParams.bottomMargin = paddingBottom
                        rlContainer?.layoutParams = frameLayoutParams
                    } else if (rlContainer?.layoutParams is RelativeLayout.LayoutParams) {
                        val relativeLayoutParams =
                            rlContainer?.layoutParams as RelativeLayout.LayoutParams
                        relativeLayoutParams.bottomMargin = paddingBottom
                        rlContainer?.layoutParams = relativeLayoutParams
                    } else {
                        Log.w(TAG, "WebDialog LayoutParams weder Relative- noch FrameLayout")
                    }
                }
                // Offline, the container is attached and margined but not made visible, and
                // isWebDialogIsShown stays false.
                if (NetworkUtils.isNetworkAvailable()) {
                    rlContainer?.visibility = View.VISIBLE
                    setVisibility(View.VISIBLE)
                    isWebDialogIsShown = true
                    EventBus.getInstance().post(OnShowWebDialogEvent(true))
                }
                Log.v(TAG, "showWebDialog finished")
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "WebDialogContent Error",
                    LogData().add("failingUrl", finalUrl).add("description", e.message)
                )
            }
        }
    }

    /**
     * Sends the page a close call, then dismisses without a result after 300 ms. The delay uses
     * Handler(), so this must be called on a thread that has a Looper.
     */
    fun dismissWithAnimation() {
        if (webViewDialog == null) {
            return
        }
        if (webViewDialog != null) {
            webViewDialog?.evaluateJavascript(
                "window.dialog.receiveApiCall(null, null, 113);",
                null
            )
        }

        Handler().postDelayed({ dismissWebViewDialog(null, false) }, 300)
    }

    /**
     * keepOpened true leaves the view visible and only delivers the result. A null result does not
     * touch webDialogCallback: it stays pending until the next createWebDialog sends the default.
     * Instead, the page's registered back-button callback is triggered.
     */
    fun dismissWebViewDialog(dialogResult: Any?, keepOpened: Boolean) {
        if (closedTooSoon) {
            checkClosedHandler.removeCallbacksAndMessages(null)
            closedTooSoonCounter++
            Log.w(
                TAG,
                "WebDialog closed too soon",
                LogData().add("closedTooSoonCounter", closedTooSoonCounter)
            )
        }

        if (!keepOpened) {
            isWebDialogIsShown = false
            animateWebDialogDismissal()
            setVisibility(View.INVISIBLE)
        }

        if (webDialogCallback != null && dialogResult != null) {
            var object1: JsonObject? = null
            try {
                // The result must serialize to a JSON object. A plain string such as "ok" becomes
                // "\"ok\"", which JSONObject rejects, so the callback receives null.
                val jsonString = Gson().toJson(dialogResult)
                val jsonObject = JSONObject(jsonString)
                val parser = JsonParser()
                val o: JsonElement = parser.parse(jsonObject.toString())
                object1 = o.asJsonObject
            } catch (e: Exception) {
                e.printStackTrace()
            }

            webDialogCallback?.callback(object1)

            webDialogCallback = null
        } else {
            // Check if WebView has BackButton callback
            if (webViewDialog != null && webViewDialog?.chaynsWebView != null) {
                if (webViewDialog!!.chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
                    webViewDialog!!.chaynsWebView.getCallback(ChaynsWebViewCallback.BACK_BUTTON)
                        .callback(null)
                }
            }
        }

        val activity = SlitteActivity.getInstance()
        activity?.currentQrCode = null
    }

    /**
     * Posts the current shown flag, which dismissWebViewDialog has already set to false, so
     * subscribers learn the dialog closed.
     */
    private fun animateWebDialogDismissal() {
        try {
            EventBus.getInstance().post(OnShowWebDialogEvent(isWebDialogIsShown))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * After resetWebDialogs has cleared rlContainer, it is found again in the retained inflated
     * view; this toggles the container, not the WebView.
     */
    fun hideShowWebDialog(show: Boolean) {
        if (rlContainer == null) {
            val view = vWebDialog
            if (view != null) {
                rlContainer = view.findViewById(R.id.rlContainer)
            }
        }
        if (rlContainer == null) {
            return
        }
        if (mActivity != null) {
            mActivity?.runOnUiThread {
                rlContainer?.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Destroying and detaching run later on the UI thread, but isWebDialogIsShown is cleared right
     * away on the calling thread. vWebDialog is kept.
     */
    fun resetWebDialogs() {
        Log.v(TAG, "resetWebDialogs")
        if (mActivity != null && mActivity != null) {
            mActivity?.runOnUiThread {
                if (webViewDialog != null) {
                    webViewDialog?.destroy()
                }
                if (rlContainer != null) {
                    rootView?.removeView(rlContainer)
                }

                rlContainer = null
            }
        }
        isWebDialogIsShown = false
    }

    /**
     * Ignored while the app is in the background. isKeyboardOpen stops repeated show events from
     * overwriting the saved margin. Example: margin 166 and keyboard 800 give 800 while open, then
     * 166 on close, and the saved value returns to -1.
     */
    @Subscribe
    fun onKeyboardShown(keyboard: OnShowKeyboardEvent?) {
        if (keyboard == null || !SlitteApp.isAppForeground) {
            return
        }
        if (rlContainer == null) {
            return
        }
        if (rlContainer?.layoutParams is RelativeLayout.LayoutParams) {
            val relativeParams = rlContainer?.layoutParams as RelativeLayout.LayoutParams
            
            if (keyboard.isShowing && !isKeyboardOpen) {
                isKeyboardOpen = true
                if (currentBottomMargin == -1) {
                    currentBottomMargin = relativeParams.bottomMargin
                }
                relativeParams.bottomMargin = keyboard.value
                rlContainer?.layoutParams = relativeParams

            } else if (!keyboard.isShowing && isKeyboardOpen) {
                isKeyboardOpen = false
                relativeParams.bottomMargin = currentBottomMargin
                rlContainer?.layoutParams = relativeParams

                currentBottomMargin = -1
            }
        } else if (rlContainer?.layoutParams is FrameLayout.LayoutParams) {
            val relativeParams = rlContainer?.layoutParams as FrameLayout.LayoutParams

            if (keyboard.isShowing && !isKeyboardOpen) {
                isKeyboardOpen = true
                if (currentBottomMargin == -1) {
                    currentBottomMargin = relativeParams.bottomMargin
                }
                relativeParams.bottomMargin = keyboard.value
                rlContainer?.layoutParams = relativeParams
            } else if (!keyboard.isShowing && isKeyboardOpen) {
                isKeyboardOpen = false
                relativeParams.bottomMargin = currentBottomMargin
                rlContainer?.layoutParams = relativeParams

                currentBottomMargin = -1
            }
        }
    }

    /**
     * Closes without a result only while the container is visible; the event's contents are not
     * used.
     */
    @Subscribe
    fun onBackPressed(onBackPressedEvent: OnBackPressedEvent?) {
        if (rlContainer == null) {
            return
        }
        if (rlContainer != null && rlContainer?.visibility == View.VISIBLE) {
            dismissWebViewDialog(null, false)
        }
    }

    internal inner class DialogWebViewClient : WebViewClient() {

        val dialog: WebDialog
            get() = this@WebDialog

        /**
         * Both flags are reset at each page start; errorFound keeps a failed load from showing the
         * dialog.
         */
        var isRedirected = false
        var errorFound = false

        /**
         * tel: opens the dialer, and mailto: becomes an ACTION_SEND with comma-split recipients.
         * The exact dialog URL loads in place. Any other URL opens in a custom tab and is blocked
         * in the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            when {
                url.startsWith("tel:") -> {
                    val phoneCallIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    view.context.startActivity(phoneCallIntent)
                    return true
                }
                url.startsWith("mailto:") -> {
                    val mailTo = MailTo.parse(url)
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_EMAIL,
                        if (mailTo.to == null) arrayOf<String>() else mailTo.to!!.split(",")
                            .toTypedArray()
                    )
                    sendIntent.putExtra(
                        Intent.EXTRA_CC,
                        if (mailTo.cc == null) arrayOf<String>() else mailTo.cc!!.split(",")
                            .toTypedArray()
                    )
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject ?: "")
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body ?: "")
                    view.context.startActivity(sendIntent)
                    return true
                }
                url == webDialogServerUrl -> {
                    isRedirected = true
                    return false
                }
                else -> {
                    SlitteApp.openCustomTabIntent(mActivity, false, url)
                    return true
                }
            }
        }

        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?
        ) {
            isRedirected = false
            errorFound = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.v(
                TAG, "onPageFinished",
                LogData()
                    .add("isRedirected", isRedirected).add("errorFound", errorFound)
                    .add("webDialogIsShown", isWebDialogIsShown)
            )

            // After any finished page isRedirected is true, whether or not
            // shouldOverrideUrlLoading saw the dialog URL.
            if (!isRedirected) {
                isRedirected = true
            }
            if (!errorFound && showOnFinishLoading) {
                showWebDialog()
            }

            // Schedules a follow-up closure two seconds after every finished page, on the looper
            // of the thread running this callback.
            Handler().postDelayed(WebDialogDialogWebViewClientOnPageFinishedClosure(this), 2000)
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // Only this older error overload sets the flag, so onPageFinished skips showing the
            // dialog for that load.
            errorFound = true
            Log.e(
                TAG,
                "BaseUrl Error",
                LogData().add("failingUrl", failingUrl).add("errorCode", errorCode)
                    .add("description", description)
            )
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // pages with certificate errors are never loaded
            handler.cancel()
        }
    }

    /**
     * Exposed to the page as "LoadChecker"; checkJSDevice's script reports its result through
     * onLoaded.
     */
    class LoadChecker(
        var activity: Activity?,
        var dialogWebView: ChaynsWebView,
        var url: String?,
        var headers: Map<String, String>
    ) {

        @JavascriptInterface
        fun onLoaded(result: String) {
            // typeof gives the string "undefined" when the model property is missing. If an
            // earlier part of the chain is missing, the script throws before onLoaded runs, and
            // this method is never called.
            if (result == "undefined") {
                val url = this.url
                if (url != null && activity != null) {
                    // JavascriptInterface methods run off the UI thread, so the follow-up work is
                    // posted to the activity's UI thread with the URL captured at setup.
                    activity?.runOnUiThread(WebDialogLoadCheckerOnLoadedInlinedLetLambda1(url, this))
                }
            }
        }
    }

    /**
     * Called by the page through the "chaynsMessage" interface on the bridge thread, not the UI
     * thread. Unlike webDialogCallback, this callback is kept and may fire many times.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        if (mPostMessageCallback != null) {
            mPostMessageCallback?.callback(message)
        }
    }

    /**
     * Sends an asynchronous HEAD request; the closure handles the response on an OkHttp worker
     * thread with the isSetup flag from createWebDialog.
     */
    private fun checkETagHeader(isSetup: Boolean) {
        val request: Request = Request.Builder()
            .url("https://static-res.example/API/v3.1/dialog/js/dialog.js")
            .method("HEAD", null)
            .build()
        OkHttpClient()
            .newCall(request)
            .enqueue(WebDialogCheckETagHeaderClosure(this, isSetup))
    }
    
    /**
     * Runs a javascript: URL that passes typeof of the device model to LoadChecker.onLoaded.
     */
    internal fun checkJSDevice() {
        if (webViewDialog != null) {
            webViewDialog?.loadUrl("javascript:LoadChecker.onLoaded(typeof chayns.env.device.model)")
        }
    }

    companion object {
        var instance: WebDialog? = null
            /**
             * From Java this getter is named getInstanceOrNull and returns without creating an
             * instance, unlike getInstance below.
             */
            @JvmName("getInstanceOrNull") get
            private set
        private const val JS_INTERFACE = "chaynsMessage"

        private fun setInstance(instance: WebDialog) {
            Companion.instance = instance
        }

        /**
         * Creates the shared instance on first use; each construction also registers that object
         * on the event bus.
         */
        fun getInstance(): WebDialog {
            if (instance == null) {
                instance = WebDialog()
            }
            return instance!!
        }
    }
}
