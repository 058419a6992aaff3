/*
 * Shows one web page in a full-screen WebView placed inside a pull-to-refresh container, and
 * styles the screen around it. onCreate builds the views, reads the start URL, the auth flag and
 * the title from the intent, colours the action bar, status bar and navigation bar by app type and
 * dark mode, and then loads the URL with a shared header map. A pull-to-refresh reloads the
 * current page with the same headers, but drops Authorization once the page has left the start
 * host. The inner WebViewClient keeps http and https navigation in the view, sends tel: and
 * mailto: links to other apps and ends the refresh spinner. Keyboard events arrive over the event
 * bus while the screen is resumed, and onDestroy takes the WebView apart.
 */
package com.Renrivo.android.slitte.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import java.io.File
import kotlin.math.roundToInt

class SimpleWebActivity : BaseFragmentActivity() {
    private var mainLayout: RelativeLayout? = null
    private var myWebView: ChaynsLocationWebView? = null
    private var mySwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Start URL from the intent; the refresh listener also compares its host with the current
     * page's host.
     */
    private var url: String? = null
    /**
     * Set only from the boolean extra "INTENT_EXTRA_SEND_AUTH"; it stays false when the extra is
     * absent.
     */
    private var sendAuth = false
    private var siteTitle: String? = null
    private var rlRoot: RelativeLayout? = null
    /**
     * Holds mainLayout's bottom margin while the keyboard is shown, so the margin can be put back
     * when it hides; it is 0 otherwise.
     */
    private var currentBottomMargin = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_webview)
        // The bus is registered here and again in onResume, and onPause unregisters it.
        EventBus.getInstance().register(this)
        mainLayout = findViewById(R.id.mainLayout)
        rlRoot = findViewById(R.id.rlRoot)
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer)
        setContainerBackground()
        val context: Context = this@SimpleWebActivity
        // The WebView is created in code rather than inflated, so onDestroy can detach it from the
        // refresh layout before destroying it.
        myWebView = ChaynsLocationWebView(context)
        myWebView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mySwipeRefreshLayout?.addView(myWebView)
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are allowed per WebView, so this must run after the view exists and
        // before any page loads.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true)
        val data = intent
        if (data != null) {
            if (data.hasExtra(INTENT_EXTRA_URL_EXTERN)) {
                url = data.getStringExtra(INTENT_EXTRA_URL_EXTERN)
            }
            if (data.hasExtra("INTENT_EXTRA_SEND_AUTH")) {
                sendAuth = data.getBooleanExtra("INTENT_EXTRA_SEND_AUTH", false)
            }
            if (data.hasExtra(INTENT_EXTRA_TITLE) && supportActionBar != null) {
                supportActionBar!!.title = data.getStringExtra(INTENT_EXTRA_TITLE)
            }
        }
        // This one map is captured by the refresh listener as well as used for the first load, so
        // both send the same version header.
        val headers: MutableMap<String, String> = HashMap()
        val loginManager = LoginManager.getInstance()!!
        val webToken = loginManager.webToken
        if (sendAuth) {
            // An empty or null token still produces the header, as "Bearer " followed by the
            // token's string form.
            headers["Authorization"] = "Bearer $webToken"
        }
        // The "" + prefix turns the integer version code into the string value that a header map
        // requires.
        headers["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)
        myWebView?.webViewClient = MyWebViewClient()
        mySwipeRefreshLayout?.setOnRefreshListener {
            if (myWebView != null) {
                try {
                    if (myWebView != null && myWebView!!.url != null) {
                        val currentUrl = myWebView!!.url!!
                        // Example: the start URL is on host A and the user has followed a link to
                        // host B; the hosts differ, so B is reloaded without the bearer token. A
                        // null start URL parses to a null host, so the check is only true when the
                        // current page's host is also null.
                        val sameHost = Uri.parse(currentUrl).host == Uri.parse(url ?: "").host
                        // (headers - "Authorization") builds a new map, so the shared map keeps
                        // the header for later refreshes that return to the start host.
                        myWebView!!.loadUrl(currentUrl, if (sameHost) headers else (headers - "Authorization").toMutableMap())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the header-based reload throws, a plain reload still refreshes the page,
                    // without the custom headers.
                    myWebView?.reload()
                }
            }
        }
        // Without the isChaynsApp flag the action bar takes the toolbar colour from ColorManager;
        // with it, the bar is light grey and the title and back arrow are tinted instead.
        if (!SlitteApp.isChaynsApp) {
            if (supportActionBar != null) {
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            }
        } else {
            if (supportActionBar != null) {
                // Set the background color of the action bar
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#F9F9F9")))
                // Get the action bar title
                val title = supportActionBar!!.title
                // The span covers the whole title (0 to length), so the title is recoloured in one
                // colour; the title was set from the intent extra just above.
                val spannable: Spannable = SpannableString(title)
                // Set the title text color based on app type
                if (SlitteApp.isChaynsApp) {
                    spannable.setSpan(ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()), 0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                } else {
                    spannable.setSpan(ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon), 0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
                // Update the action bar title
                supportActionBar!!.title = spannable
            }
            // Tint the back icon based on app type
            val backIcon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back)
            if (SlitteApp.isChaynsApp) {
                // SRC_ATOP keeps the arrow's shape and alpha but replaces its colour, so the
                // drawable shows as a flat arrow in the chosen colour.
                backIcon?.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP)
            } else {
                backIcon?.setColorFilter(ColorManager.getINSTANCE().menuActiveIcon, PorterDuff.Mode.SRC_ATOP)
            }
            if (supportActionBar != null) {
                supportActionBar?.setHomeAsUpIndicator(backIcon)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
            }
        }

        // Status- und Navigationsbarfarbe einstellen
        if (SlitteApp.isChaynsApp) {
            // This colour is only provisional, because handleStatusBar runs at the end of onCreate
            // and sets the status bar colour again.
            SlitteApp.setStatusBarColor(this, Color.parseColor("#F9F9F9"))
        } else {
            // setzte die Statusbarfarbe in Abhängigkeit zur ActionBarFarbe (gleiche Farbe) wenn es
            // sich NICHT um eine ChaynsApp handelt
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        // Text in der Statusbar
        // Bestimmen, ob Dark-Modus aktiv ist,...
        var isStatusBarDarkModeColor = false
        // The system dark mode wins; otherwise the shared SlitteActivity's location colour mode
        // decides, and if there is no such instance the flag stays false.
        if (SlitteApp.isDarkModeOn(context)) {
            isStatusBarDarkModeColor = true
        } else {
            if (SlitteActivity.getInstance() != null) {
                val slitteActivity = SlitteActivity.getInstance()
                isStatusBarDarkModeColor = slitteActivity!!.locationColorMode == ColorManager.MODE.DARK
            }
        }
        if (SlitteApp.isChaynsApp) {
            SlitteApp.setStatusBarTextColor(this, isStatusBarDarkModeColor)
        }
        if (!TextUtils.isEmpty(url)) {
            // The first load happens only after the client, the refresh listener and the headers
            // are in place, so this load already goes through MyWebViewClient.
            url?.let { myWebView?.loadUrl(it, headers) }
        }
        handleStatusBar(isStatusBarDarkModeColor)
        setNavigationBarColor(isStatusBarDarkModeColor)
    }

    /**
     * Picks the final status bar colour: a light or dark bottom-bar resource colour when the
     * isChaynsApp flag is set, else the toolbar colour. The text colour then follows the dark flag
     * in every case.
     */
    private fun handleStatusBar(isDarkModeStatusBar: Boolean) {
        if (SlitteApp.isChaynsApp && !isDarkModeStatusBar) {
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode))
        } else if (SlitteApp.isChaynsApp && isDarkModeStatusBar) {
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode))
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        SlitteApp.setStatusBarTextColor(this, isDarkModeStatusBar)
    }

    private fun setNavigationBarColor(isDarkMode: Boolean) {
        SlitteApp.setNavigationBarColor(this, isDarkMode)
    }

    public override fun onResume() {
        super.onResume()
        EventBus.getInstance().register(this)
        EventBus.getNotificationInstance().register(this)
    }

    public override fun onPause() {
        super.onPause()
        try {
            // Unregistering happens in the reverse order of registering, and any exception is
            // caught, so pausing cannot crash the activity.
            EventBus.getNotificationInstance().unregister(this)
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        if (myWebView != null) {
            // Loading about:blank and stopping first makes the page quit running scripts and
            // loading before the view is detached and destroyed.
            myWebView?.loadUrl("about:blank")
            myWebView?.stopLoading()
            if (myWebView?.handler != null) {
                myWebView?.handler?.removeCallbacksAndMessages(null)
            }
            myWebView?.removeAllViews()
            // The view is taken out of its parent before destroy(), as the WebView documentation
            // requires.
            mySwipeRefreshLayout?.removeView(myWebView)
            myWebView?.webChromeClient = null

            // Basic WebView cleanup
            myWebView?.tag = null
            myWebView?.clearHistory()
            myWebView?.destroy()

            // Null out the reference so that you don't end up re-using it.
            myWebView = null
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first walks the page history inside the WebView, and only closes the activity once
        // there is no earlier page.
        if (myWebView != null && myWebView!!.canGoBack()) {
            myWebView!!.goBack()
            return
        }
        finish()
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionsItemSelected")
        // Every menu item, the home-as-up arrow included, closes the screen without an exit
        // animation.
        finish()
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
        return super.onOptionsItemSelected(item)
    }

    private fun setContainerBackground() {
        val contentParent = findViewById<ImageView>(R.id.ivContainerBg)
        val overlay = findViewById<View>(R.id.vContainerOverlay)
        // With the isChaynsApp flag only the overlay is painted, in a fixed light or dark grey;
        // without it the location design settings choose a plain colour or a background image,
        // plus an overlay whose alpha is scaled.
        if (SlitteApp.isChaynsApp) {
            if (!SlitteApp.isDarkModeOn(this)) {
                overlay.setBackgroundColor(Color.parseColor("#F9F9F9"))
            } else {
                overlay.setBackgroundColor(Color.parseColor("#1E1E1E"))
            }
        } else {
            var alpha = 0f
            var bgColorValue = 0
            val settings = SettingsManager.getINSTANCE(this).locationSettings
            val colorMode = SettingsManager.getINSTANCE(this).themeMode
            val overlayColor: Int
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A
            // colour that parses to 0 (fully transparent black) matches the "not set" value and
            // falls through to the image path.
            bgColorValue = if (settings?.design?.backgroundColor != null) {
                Color.parseColor(settings.design.backgroundColor)
            } else {
                0
            }
            // canvasOpacity is used as a 0..1 ratio for getColorWithAlpha; a missing value, 0 or a
            // negative value all give 0, which makes the overlay fully transparent.
            alpha = if (settings?.design?.canvasOpacity != null && settings.design.canvasOpacity > 0) {
                settings.design.canvasOpacity.toFloat()
            } else {
                0f
            }
            if (bgColorValue != 0) {
                val finalBgColorValue = bgColorValue
                // A plain background colour clears any image in the image view, so the two never
                // show together.
                runOnUiThread {
                    contentParent?.setImageDrawable(null)
                    rlRoot?.setBackgroundColor(finalBgColorValue)
                }
            } else {
                val bgFile = File(FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.BackgroundImage, "app_background.png"))
                if (bgFile.exists()) {
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inJustDecodeBounds = true
                    // This bounds-only pass fills outWidth and outHeight without allocating pixel
                    // memory.
                    BitmapFactory.decodeFile(bgFile.path, bmOptions)
                    val photoW = bmOptions.outWidth
                    val photoH = bmOptions.outHeight
                    val fileName = bgFile.absolutePath
                    // The target size passed here is the file's own size, so calculateInSampleSize
                    // returns 1 and the image decodes at full resolution.
                    val bitmapBg = decodeSampledBitmap(fileName, photoW, photoH)
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val bgDrawable: Drawable = BitmapDrawable(resources, bitmapBg)
                            contentParent?.setImageDrawable(bgDrawable)
                        }
                    })
                }
            }
            // The overlay is a near-white grey unless the theme mode is DARK, in which case it
            // takes the toolbar colour.
            overlayColor = if (colorMode != ColorManager.MODE.DARK) {
                Color.parseColor("#FFF9F9F9")
            } else {
                ColorManager.getINSTANCE().toolbar
            }
            val finalOverlayColor = overlayColor
            val finalAlpha = alpha
            runOnUiThread(object : Runnable {
                override fun run() {
                    // Example: the overlay colour is FFF9F9F9 and the opacity is 0.5, so the alpha
                    // becomes 255 * 0.5 = 127.5, which rounds to 128 over the same RGB.
                    overlay.setBackgroundColor(getColorWithAlpha(finalOverlayColor, if (finalAlpha >= 0) finalAlpha else 1f))
                }
            })
        }
    }

    /**
     * Reads the bounds first, picks a power-of-two sample size from them, then decodes for real
     * with that size.
     */
    private fun decodeSampledBitmap(fileName: String, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(fileName, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(fileName, options)
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the target. Example: a
     * 4000x3000 image for 1000x750 halves to 2000x1500; with 1, 1500 > 750 and 2000 > 1000, so it
     * doubles to 2; with 2, 750 > 750 fails, so the result is 2.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        // roundToInt rounds half up, so a product like 127.5 becomes 128; the RGB channels pass
        // through unchanged.
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(alpha, r, g, b)
    }

    @Subscribe
    fun onKeyboardShown(event: OnShowKeyboardEvent?) {
        // The Otto bus calls this on the thread that posts the event; a null event is ignored.
        if (event == null) {
            return
        }
        // The cast assumes mainLayout's parent is a FrameLayout; any other parent type makes this
        // throw ClassCastException.
        val layoutParams = mainLayout!!.layoutParams as FrameLayout.LayoutParams
        if (event.isShowing) {
            // While the keyboard is shown, the margin is saved and set to 0; on hide it is
            // restored and the saved value reset. Two "shown" events in a row save 0 the second
            // time.
            currentBottomMargin = layoutParams.bottomMargin
            layoutParams.bottomMargin = 0
            mainLayout!!.layoutParams = layoutParams
        } else {
            layoutParams.bottomMargin = currentBottomMargin
            mainLayout!!.layoutParams = layoutParams
            currentBottomMargin = 0
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Set when a URL is intercepted and cleared when a page starts, so it shows whether this
         * load passed through shouldOverrideUrlLoading.
         */
        var isRedirected = false
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load the URL itself; returning true means this
            // method has handled the link or blocked it.
            isRedirected = true
            if (url.startsWith("tel:")) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not start
                // the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                view.context.startActivity(intent)
                return true
            }
            if (url.startsWith("mailto:")) {
                val mailTo = MailTo.parse(url)
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                // Recipients and CC come as comma-separated strings and are split into the String
                // arrays the EXTRA_EMAIL and EXTRA_CC keys expect; a missing field gives an empty
                // array, and a missing subject or body an empty string.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, if (mailTo.to != null) mailTo.to!!.split(",").toTypedArray() else emptyArray<String>())
                emailIntent.putExtra(Intent.EXTRA_CC, if (mailTo.cc != null) mailTo.cc!!.split(",").toTypedArray() else emptyArray<String>())
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject ?: "")
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body ?: "")
                view.context.startActivity(emailIntent)
                return true
            }
            if (url.startsWith("chayns-60021-08989")) {
                val parsed = Uri.parse(url)
                parsed.authority
                // URLs with this prefix are consumed here and never loaded in the view.
                return true
            }
            // Only http and https stay in the WebView; every other scheme not handled above is
            // blocked.
            return if (url.startsWith("http://") || url.startsWith("https://")) {
                false
            } else true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            isRedirected = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.getCookie("https://chayns.net")
            if (!isRedirected) {
                isRedirected = true
            }
            // Ends the spinner from a pull-to-refresh; this also runs after the first load, when
            // the spinner was never shown.
            mySwipeRefreshLayout!!.isRefreshing = false
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            super.onReceivedSslError(view, handler, error)
        }
    }

    companion object {
        /**
         * Log tag, the fully qualified class name.
         */
        val TAG: String = SimpleWebActivity::class.java.name
        /**
         * Intent extra keys that the caller uses when starting this activity; onCreate reads the
         * URL and title keys.
         */
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        const val INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR"
        const val INTENT_COLOR_MODE = "INTENT_COLOR_MODE"
        const val INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION"
        const val INTENT_LOGIN = "INTENT_LOGIN"
        const val INTENT_SITEID = "INTENT_SITEID"
    }
}
