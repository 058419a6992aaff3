/*
 * Hosts a web view inside a fragment, loads a location URL into it, and manages the web view's
 * lifecycle, color mode, login headers and an offline error page. Settings come from the fragment
 * arguments in onCreate, or later from a Bundle passed to loadLocationUrl(url, additionParam,
 * bundle). That method may first resolve the URL with a HEAD request, then hands off to the
 * no-argument loadLocationUrl, which posts the actual load to the web view. The load waits until
 * onViewCreated has run, tracked by isViewCreated and shouldLoadLocationURLAfterCreate, and
 * isUrlLoaded records that a load was posted. Showing or resuming the fragment runs
 * checkReloadOnRenewToken, which shows the error page, passes a token change to the page, or loads
 * the URL.
 */
package com.Renrivo.android.slitte.fragments

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.renrivo.utilities.logger.Log

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Instances are reused: onCreate stops reading arguments once locationUrl is set, and onCreateView
 * inflates only while vChaynsSite is null, otherwise returning the cached view.
 */
class ChaynsLocationFragment : Fragment() {
    /**
     * When false, onCreate marks the fragment as shown at once, and onCreateView reports animation
     * start and end to the activity back to back, since no enter animation will do it.
     */
    private var withAnim = false
    /**
     * The setter runs checkReloadOnRenewToken before it stores the new value, and it does so on
     * every assignment of true, even a repeated one. onCreateAnimation flips the value on each
     * animation start, and onDestroy and onDetach reset it to false.
     */
    var isShown = false
        set(shown) {
            if (shown) {
                checkReloadOnRenewToken()
            }
            field = shown
        }
    /**
     * Holds the last value (0 or 1) pushed by reloadColormode. The initial -1 never equals either
     * value, so the first call made while a web view exists always pushes a value.
     */
    private var currentColorMode = -1
    /**
     * Set inside the posted runnable, so it becomes true only after the web view has run its load
     * call, not when loadLocationUrl returns.
     */
    private var isUrlLoaded = false
    /**
     * True from onPause until the next onResume in which the fragment is visible.
     */
    var isWebviewPaused = false
        private set
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set
    var centerIcon: ImageView? = null
        private set
    var isStickyLocation = false
        private set
    private var siteId: String? = null
    var locationUrl: String? = null
    internal var colorMode: ColorManager.MODE? = null
    /**
     * Raw mode string from the arguments or a bundle. getColorMode maps "1" to DARK, "2" to PURE
     * and any other value to LIGHT.
     */
    private var _colorMode: String? = null
    private var login = false
    var chaynsSiteMainColor: String? = null
    private var forceSelectLocation = false
    /**
     * Appended to the custom-domain URL in onCreate. It changes only on the bundle path of
     * loadLocationUrl, which sets it to additionParam or to an empty string.
     */
    private var additionalParams = ""
    var fragmentTappId = 0
        private set
    var fragmentQrCode: String? = null
    /**
     * The pending HEAD request. onDestroy cancels it, and both of its callbacks check isCanceled
     * and return before touching the web view.
     */
    private var resolveLocationRequest: Call? = null
    private var isViewCreated = false
    /**
     * Set when loadLocationUrl runs before onViewCreated; onViewCreated then repeats the load.
     */
    private var shouldLoadLocationURLAfterCreate = false
    private var noPushNotification = false
    private var customDomain: String? = null
    var vChaynsSite: View? = null
        private set
    var webView: ChaynsLocationWebView? = null
        private set
    /**
     * Read from INTENT_ASYNC_LOAD_URL in a bundle. When true, onCreateView skips its own load, so
     * a later loadLocationUrl call must start it.
     */
    private var preventLoadURLOnCreate = false

    /**
     * Found in vChaynsSite and styled on first access. While the view is not inflated, the lookup
     * returns null and is retried on each access. onConfigurationChanged sets it to null, so the
     * next access restyles it for the new mode and binds the button listener again.
     */
    private var clErrorContent: ConstraintLayout? = null
        get() {
            val ivError: ImageView?
            if (field == null) {
                field = if (vChaynsSite != null) vChaynsSite!!.findViewById(R.id.errorContent) else null
                val tvError = if (field != null) field!!.findViewById<TextView>(R.id.errorText) else null
                val bErrorButton = if (field != null) field!!.findViewById<Button>(R.id.errorButton) else null
                ivError = if (field != null) field!!.findViewById(R.id.errorIcon) else null
                // For tapp id -700, colorMode is replaced from the system dark-mode setting before
                // any colors are chosen: DARK when dark mode is on, otherwise PURE.
                if (fragmentTappId == -700) {
                    colorMode = if (SlitteApp.isDarkModeOn(SlitteApp.appContext)) ColorManager.MODE.DARK else ColorManager.MODE.PURE
                }
                val mainColor: Int
                // parseColor throws for a null or malformed string, for example a missing
                // INTENT_MAIN_COLOR, and the app's default scheme color is used instead.
                mainColor = try {
                    Color.parseColor(chaynsSiteMainColor)
                } catch (e: Exception) {
                    SlitteApp.defaultColorSchemeColor
                }
                // getTappBackground returns white for LIGHT and PURE, and BACKGROUND10 for DARK.
                val defaultColor = getTappBackground(if (getColorMode() != null) getColorMode() else ColorManager.MODE.LIGHT, chaynsSiteMainColor)
                if (field != null) {
                    field!!.setBackgroundColor(defaultColor)
                }
                val icon = FAIconManager.getInstance(SlitteApp.appContext).getFAIcon("fa-wifi-slash")
                // The wifi-slash icon is drawn white in dark mode and in mainColor otherwise, and
                // then dimmed to 30% alpha.
                val iconDrawable = FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(SlitteApp.appContext, icon, Iconify.FAIconStyle.SOLID, resources.getDimension(R.dimen.bottom_navigation_chayns_icon_width).toInt(), resources.getDimension(R.dimen.bottom_navigation_icon_height).toInt(), if (getColorMode() == ColorManager.MODE.DARK) ColorManager.COLORS.WHITE.color else mainColor, false,
                        0)
                ivError?.setImageDrawable(iconDrawable)
                ivError?.alpha = 0.3f
                if (getColorMode() == ColorManager.MODE.DARK) {
                    tvError?.setTextColor(ColorManager.COLORS.WHITE.color)
                } else {
                    tvError?.setTextColor(ColorManager.COLORS.BLACK.color)
                }
                val unwrappedDrawable = ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.rounded_corner)
                if (unwrappedDrawable != null) {
                    // The button tint comes from ColorManager.calculateColor, which mixes
                    // mainColor with white using factor 0.88 in dark mode and 0.77 otherwise. How
                    // the factor weights the two colors is defined by calculateColor.
                    val tintAlpha = if (getColorMode() == ColorManager.MODE.DARK) 0.88f else 0.77f
                    val tintColor = ColorManager.getINSTANCE().calculateColor(tintAlpha, mainColor, ColorManager.COLORS.WHITE.color)
                    unwrappedDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
                    bErrorButton?.background = unwrappedDrawable
                }
                // bind the error button
                bErrorButton?.setOnClickListener {
                    // While still offline, the page is shown again with force=true, so its fade-in
                    // plays even though it is already visible.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        showErrorPage(true)
                        return@setOnClickListener
                    }
                    // Once online, only the three inner views fade out and the page reloads. The
                    // container keeps its visibility and alpha until hideErrorPage runs.
                    val fadeOutAnimation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_out)
                    fadeOutAnimation.interpolator = DecelerateInterpolator()
                    tvError?.startAnimation(fadeOutAnimation)
                    bErrorButton.startAnimation(fadeOutAnimation)
                    ivError?.startAnimation(fadeOutAnimation)
                    if (webView != null) {
                        webView?.reload()
                    }
                }
            }
            return field
        }

    /**
     * Returns colorMode when it is set. Otherwise it maps _colorMode and caches the result, so
     * later changes to _colorMode have no effect while colorMode is non-null. A null _colorMode
     * yields LIGHT without caching anything.
     */
    fun getColorMode(): ColorManager.MODE {
        return colorMode ?: if (_colorMode == null) {
            ColorManager.MODE.LIGHT
        } else {
            colorMode = when (_colorMode) {
                "1" -> ColorManager.MODE.DARK
                "2" -> ColorManager.MODE.PURE
                else -> ColorManager.MODE.LIGHT
            }
            colorMode ?: ColorManager.MODE.LIGHT
        }
    }

    /**
     * Passing null makes the next getColorMode derive the mode from _colorMode again.
     */
    fun setColorMode(colorMode: ColorManager.MODE?) {
        this.colorMode = colorMode
    }

    /**
     * Rebuilt on every read, so it always carries the current web token. Authorization is added
     * only when a token exists, the version-code header is always added, and chayns-login is "1"
     * or "0" according to login.
     */
    private val chaynsLoginHeader: MutableMap<String, String>
        get() {
            val header = HashMap<String, String>()
            val webToken = LoginManager.instance?.webToken
            if (webToken != null) {
                header["Authorization"] = "Bearer $webToken"
            }
            header["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)
            header["chayns-login"] = (if (login) "1" else "0")
            return header
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        // Arguments are ignored when none exist or when locationUrl is already assigned, so a URL
        // set before creation is kept.
        if (extras == null || locationUrl != null) {
            return
        }
        locationUrl = extras.getString("INTENT_EXTRA_URL_EXTERN")
        _colorMode = extras.getString("INTENT_COLOR_MODE")
        chaynsSiteMainColor = extras.getString("INTENT_MAIN_COLOR")
        // Defaults to true, meaning an enter animation is expected unless the caller opts out.
        withAnim = extras.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)
        if (!withAnim) {
            isShown = true
        }
        noPushNotification = extras.getBoolean("INTENT_NOPUSHNOTIFICATION")
        login = extras.getBoolean("INTENT_LOGIN")
        forceSelectLocation = extras.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")
        siteId = extras.getString("INTENT_SITEID")
        isStickyLocation = extras.getBoolean("BUNDLE_STICKY_LOCATION", false)
        fragmentTappId = extras.getInt("INTENT_FRAGMENT_TAPPID")
        // The current customDomain serves as the default, so a missing key leaves it unchanged.
        customDomain = extras.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
        fragmentQrCode = extras.getString("SITE_TAPP_QRCODE", null)
        if (!customDomain.isNullOrEmpty()) {
            customDomain = "https://$customDomain"
            locationUrl = (if (customDomain!!.endsWith("/")) customDomain else "$customDomain/") + additionalParams
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (vChaynsSite == null) {
            vChaynsSite = inflater.inflate(R.layout.dialog_layout, container, false)
            // bind fragment swipe refresh layout
            swipeRefreshLayout = vChaynsSite?.findViewById(R.id.swipeContainer)
            // The swipe container sits in a LinearLayout, so its params are cast to that type to
            // set the status-bar top margin when SlitteApp.isChaynsApp is true.
            val relativeLayoutParams = swipeRefreshLayout?.layoutParams as LinearLayout.LayoutParams?

            if (SlitteApp.isChaynsApp) {
                relativeLayoutParams?.topMargin = SlitteApp.statusBarHeight
            }
            swipeRefreshLayout?.fitsSystemWindows = true
            swipeRefreshLayout?.setOnRefreshListener {
                if (webView != null) {
                    webView?.reload()
                }
            }
            // Create the web view instance.
            try {
                // requireContext throws IllegalStateException when the fragment is not attached;
                // the exception is caught and logged.
                val ctx = requireContext()
                webView = ChaynsLocationWebView(ctx)
            } catch (e: IllegalStateException) {
                Log.w(TAG, e, "ChaynsLocationFragment Context is null!")
            }

            val webParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )

            webView!!.apply {
                // The web view is added only when it has no parent, because a view can belong to
                // only one parent.
                if (this.parent == null) {
                    swipeRefreshLayout?.addView(this, webParams)
                }
            }
            setBackgroundColor(SlitteApp.isDarkModeOn(activity) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK)
            centerIcon = vChaynsSite?.findViewById(R.id.centerIcon)
            SlitteActivity.instance?.setChaynsWebviewSettings()
            // On the first inflation isViewCreated is still false, so this call only sets
            // shouldLoadLocationURLAfterCreate, and the load actually runs from onViewCreated.
            if (!preventLoadURLOnCreate) {
                loadLocationUrl()
            }
            if (!withAnim) {
                SlitteActivity.instance?.onLocationAnimationInStart()
                SlitteActivity.instance?.onLocationAnimationInEnd()
            }
            // Hides the activity's error header, passing on the activity's preventShowError flag.
            SlitteActivity.instance?.showHideErrorHeader(false, SlitteActivity.instance!!.preventShowError, false)
        }
        return vChaynsSite
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // From here on, loadLocationUrl loads directly instead of deferring.
        isViewCreated = true
        if (shouldLoadLocationURLAfterCreate) {
            loadLocationUrl()
        }
    }

    override fun onResume() {
        super.onResume()
        setBackgroundColor(SlitteApp.isDarkModeOn(activity) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK)
        try {
            // Timers, resume and event-bus registration apply only to a visible fragment, so a
            // hidden fragment's web view stays paused. isWebviewPaused is cleared only on this
            // path.
            if (isVisible) {
                if (webView != null) {
                    webView!!.resumeTimers()
                }
                if (webView != null) {
                    webView!!.onResume()
                }
                if (webView != null) {
                    EventBus.getInstance().register(webView)
                }
                isWebviewPaused = false
            }
        } catch (e: Exception) {
            Log.v(TAG, e)
        }

        // Check if the token in the app has changed.
        checkReloadOnRenewToken()
    }

    override fun onPause() {
        super.onPause()
        // Hides the sliding QR scanner unless SlitteApp.isChaynsApp is set or a photo permission
        // request is open. The permission dialog itself pauses the fragment.
        if (!SlitteApp.isChaynsApp && !PermissionManager.isPhotoPermissionRequestOpen) {
            SlitteActivity.instance?.hideSlidingQRScanner()
        }
        if (webView != null) {
            try {
                isWebviewPaused = true
                webView!!.onPause()
                // Balances the register call in onResume, so bus events stop reaching a paused web
                // view.
                EventBus.getInstance().unregister(webView)
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
    }

    override fun onDestroy() {

        // Cancelling the request makes its callback return early instead of loading into the web
        // view destroyed below.
        if (resolveLocationRequest != null && !resolveLocationRequest!!.isCanceled()) {
            if (resolveLocationRequest != null) {
                resolveLocationRequest!!.cancel()
            }
        }
        // The teardown loads a blank page, stops loading, drops pending handler messages, pauses,
        // detaches from the parent and clears state. destroy comes last, after the web view has
        // left the view hierarchy.
        if (webView != null) {
            webView!!.loadUrl("about:blank")
        }
        if (webView != null) {
            webView!!.stopLoading()
        }
        if (webView != null && webView!!.handler != null) {
            webView!!.handler!!.removeCallbacksAndMessages(null)
        }
        if (webView != null) {
            webView!!.onPause()
        }
        if (webView != null) {
            webView!!.destroyDrawingCache()
        }
        if (webView != null) {
            webView!!.removeAllViews()
        }
        if (webView != null && webView!!.parent != null && webView!!.parent is ViewGroup) {
            (webView!!.parent as ViewGroup).removeView(webView)
        }
        if (webView != null) {
            webView!!.webChromeClient = null
        }
        if (webView != null) {
            webView!!.tag = null
        }
        if (webView != null) {
            webView!!.clearHistory()
        }
        if (webView != null) {
            webView!!.destroy()
        }
        // Resets isShown and the QR code so nothing from this instance outlives it.
        isShown = false
        fragmentQrCode = null
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reapplies the background only when the fragment becomes visible, because the theme may
        // have changed while it was hidden.
        if (!hidden) {
            setBackgroundColor(SlitteApp.isDarkModeOn(activity) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            // With system night mode off, the background stays dark if the open location fragment
            // is in DARK mode. That branch returns early, so clErrorContent is not reset in that
            // case.
            Configuration.UI_MODE_NIGHT_NO -> if (SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.getColorMode() == ColorManager.MODE.DARK) {
                setBackgroundColor(true)
                return
            } else {
                setBackgroundColor(false)
            }

            // With night mode on, the background is dark when PREF_ENABLE_SYSTEMCOLORMODE is set,
            // which defaults to true. Any other night-mode value leaves the background unchanged.
            Configuration.UI_MODE_NIGHT_YES ->
                setBackgroundColor(Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_SYSTEMCOLORMODE", true))
        }
        // Dropping the cached error view makes its getter restyle it on the next access.
        clErrorContent = null
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Without an animation resource, no listener runs, so isShown is not flipped and the
        // activity gets no start or end callbacks.
        if (nextAnim == 0) {
            return null
        }
        val animation = AnimationUtils.loadAnimation(activity, nextAnim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Each animation start flips isShown, so enter and exit animations must alternate
                // for the flag to stay correct.
                isShown = !isShown
                val activity = activity
                // With a null activity, the safe cast gives null and no callback runs; an activity
                // of another type is skipped.
                if (activity == null || activity is SlitteActivity) {
                    if (isShown) {
                        (activity as SlitteActivity?)?.onLocationAnimationInStart()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutStart()
                    }
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                val activity = activity
                if (activity == null || activity is SlitteActivity) {
                    // The end is reported as an "in" end only when the fragment is shown and both
                    // the web view and the site view are visible; every other case is reported as
                    // an "out" end.
                    if (isShown && webView?.visibility == View.VISIBLE && vChaynsSite?.visibility == View.VISIBLE) {
                        (activity as SlitteActivity?)?.onLocationAnimationInEnd()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutEnd()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return animation
    }

    override fun onDetach() {
        super.onDetach()
        isShown = false
    }

    /**
     * Sets the light or dark fragment background on the site view. Only applies to the
     * david3 tapp in the chayns app.
     */
    private fun setBackgroundColor(showDarkFooter: Boolean) {
        try {
            // Does nothing unless SlitteApp.isChaynsApp is true and the tapp id matches
            // david3_tappid. requireActivity throws IllegalStateException when the fragment is
            // detached, and that exception is swallowed.
            if (!SlitteApp.isChaynsApp) {
                return
            }
            if (fragmentTappId == requireActivity().resources.getInteger(R.integer.david3_tappid) && vChaynsSite != null) {

                // Post to the main thread.
                val handler = Handler(Looper.getMainLooper())
                // The color is applied in a runnable posted to the main looper, which also
                // re-checks vChaynsSite for null.
                val callMe = Runnable {
                    if (!showDarkFooter) {
                        if (vChaynsSite != null) {
                            vChaynsSite!!.setBackgroundColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.fragment_background_light_mode))
                        }
                    } else {
                        if (vChaynsSite != null) {
                            vChaynsSite!!.setBackgroundColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.fragment_background_dark_mode))
                        }
                    }
                }
                handler.post(callMe)
            }
        } catch (ignored: IllegalStateException) {
        }
    }

    /**
     * Shows the error page when no network is available.
     * Otherwise a changed login token is passed to the website via callback.
     * If the website is not yet loaded and the token is not expired, it is loaded
     * unless a changed token was passed.
     */
    fun checkReloadOnRenewToken() {
        if (!NetworkUtils.isNetworkAvailable()) {
            // Offline: the error page is shown on the UI thread and nothing loads. With no
            // activity, nothing is shown.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    showErrorPage()
                }
            })
            return
        }
        // After a load, or while the web token is expired, the page is only asked to check for a
        // token change; the URL is never reloaded here.
        if (isUrlLoaded || LoginManager.instance!!.isWebTokenExpired) {
            webView?.chaynsWebView?.checkAccessTokenChange()
        } else {
            // The access token change routine
            val changedTokenExecuted: Boolean = if (webView != null && webView!!.chaynsWebView != null) {
                webView!!.chaynsWebView.checkAccessTokenChange()
            } else {
                false
            }
            // Before the first load, the URL is loaded only when no token change was handed to the
            // page, including when the inner web view is missing.
            if (!changedTokenExecuted) {
                loadLocationUrl()
            }
        }
    }

    /*
     * Resolves the url with a HEAD request, or builds it from the custom domain,
     * and loads the resulting location url.
     */
    fun loadLocationUrl(url: String, additionParam: String?, bundle: Bundle?) {
        if (TextUtils.isEmpty(url)) return
        // Each bundle value overrides its field and uses the current field as the default, except
        // that the QR code defaults to null and additionalParams is reset to additionParam or an
        // empty string.
        if (bundle != null) {
            locationUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN", locationUrl)
            _colorMode = bundle.getString("INTENT_COLOR_MODE", _colorMode)
            chaynsSiteMainColor = bundle.getString("INTENT_MAIN_COLOR", chaynsSiteMainColor)
            withAnim = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", withAnim)
            noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION", noPushNotification)
            login = bundle.getBoolean("INTENT_LOGIN", login)
            forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation)
            siteId = bundle.getString("INTENT_SITEID", siteId)
            isStickyLocation = bundle.getBoolean("BUNDLE_STICKY_LOCATION", isStickyLocation)
            fragmentTappId = bundle.getInt("INTENT_FRAGMENT_TAPPID", fragmentTappId)
            preventLoadURLOnCreate = bundle.getBoolean("INTENT_ASYNC_LOAD_URL", preventLoadURLOnCreate)
            customDomain = bundle.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
            fragmentQrCode = bundle.getString("SITE_TAPP_QRCODE", null)
            additionalParams = additionParam ?: ""
        }

        // Without a custom domain, the URL is resolved with a HEAD request: 500 ms to connect, 1 s
        // to read, and a cache max-age of 10 days.
        if (TextUtils.isEmpty(customDomain)) {
            // Resolve the stripped url.
            val client = OkHttpClient.Builder()
                    .connectTimeout(500, TimeUnit.MILLISECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .addInterceptor(ChaynsLocationFragmentClosure())
                    .build()
            val request: Request = Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.Builder()
                            .maxAge(10, TimeUnit.DAYS)
                            .build())
                    .head()
                    .build()
            this.resolveLocationRequest = client.newCall(request)
            // Both callbacks run on an OkHttp thread. loadLocationUrl posts the actual load to the
            // web view, so the load itself runs on the UI thread.
            resolveLocationRequest?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (call.isCanceled()) {
                        Log.v(TAG, "openLocationRequest was canceled")
                        return
                    }
                    Log.w(TAG, e, "openLocationRequest failed")
                    var reqUrl = url
                    if (additionParam != null) {
                        if (!reqUrl.contains("?")) {
                            reqUrl += "?"
                        }
                        reqUrl += additionParam
                    }
                    locationUrl = reqUrl
                    loadLocationUrl()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (call.isCanceled()) {
                        Log.v(TAG, "openLocationRequest was canceled")
                        return
                    }
                    // Any status other than 200 falls back to the original url, with the parameter
                    // appended the same way as on failure.
                    if (response.code != 200) {
                        var reqUrl = url
                        if (additionParam != null) {
                            if (!reqUrl.contains("?")) {
                                reqUrl += "?"
                            }
                            reqUrl += additionParam
                        }
                        locationUrl = reqUrl
                        loadLocationUrl()
                        return
                    }
                    // On 200, the URL of the request that produced the response is used. With
                    // OkHttp following redirects, this is the final URL.
                    var reqUrl = response.request.url.toString()
                    if (additionParam != null) {
                        if (!reqUrl.contains("?")) {
                            reqUrl += "?"
                        }
                        reqUrl += additionParam
                    }
                    locationUrl = reqUrl
                    loadLocationUrl()
                }
            })
        } else {
            var domainUrl = customDomain
            if (domainUrl != null && !domainUrl.contains("http")) {
                domainUrl = "https://$domainUrl"
            }
            if (domainUrl == null || !domainUrl.endsWith("/")) {
                domainUrl += "/"
            }

            locationUrl = if (additionParam != null) {
                domainUrl + additionParam
            } else {
                domainUrl
            }

            loadLocationUrl()
        }
    }

    fun loadLocationUrl() {
        // An empty URL loads nothing. isLogin is set on the web view even when the load is
        // deferred.
        if (TextUtils.isEmpty(locationUrl)) return
        if (webView != null) {
            webView!!.isLogin = login
        }

        // Before onViewCreated, the load is only deferred; onViewCreated calls this method again.
        if (!isViewCreated) {
            shouldLoadLocationURLAfterCreate = true
            return
        }

        if (webView != null) {
            webView!!.isSmartClient = fragmentTappId == -700
        }
        // For tapp id -700, when nothing is loaded yet and the activity reports an expired
        // smart-client token, locationUrl is stored as initUrl with wasTokenExpired set, and an
        // empty URL is loaded with forceSelectLocation false.
        if (!isUrlLoaded && fragmentTappId == -700 && SlitteActivity.instance != null && SlitteActivity.instance!!.wasSmartClientTokenExpired) {
            if (webView != null) {
                webView!!.post {
                    if (webView != null) {
                        webView!!.initUrl = locationUrl
                    }
                    if (webView != null) {
                        webView!!.wasTokenExpired = true
                    }
                    if (webView != null) {
                        webView!!.loadUrl("", chaynsLoginHeader, siteId, false)
                    }
                    isUrlLoaded = true
                }
            }
            return
        }
        if (webView != null) {
            // Posting to the web view puts the load on its UI thread queue, which matters when
            // this is reached from an OkHttp callback. isUrlLoaded is set only once the post runs,
            // and only when a web view exists.
            webView!!.post {
                if (webView != null) {
                    webView?.loadUrl(locationUrl ?: "", chaynsLoginHeader, siteId, forceSelectLocation)
                }
                isUrlLoaded = true
            }
        }
    }

    fun reloadColormode() {
        // For tapp id -700, nothing happens before the first load while the web token is expired.
        if (!isUrlLoaded && fragmentTappId == -700) {
            if (LoginManager.instance?.isWebTokenExpired == true) {
                return
            }
        }
        // Computes 1 when SlitteApp.isChaynsApp is true and either the activity's location mode is
        // DARK or system dark mode is on, and 0 otherwise; a change is pushed only when this
        // differs from currentColorMode.
        val updateColor = if (SlitteApp.isChaynsApp && (SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(SlitteActivity.instance))) 1 else 0
        if (updateColor != currentColorMode) {
            if (webView != null) {
                // When the page registered a DESIGN_SETTING_CHANGE callback, the new mode is
                // delivered to it. Otherwise the current URL is reloaded on the main thread, run
                // through addUrlParams and sent with a fresh login header.
                if (webView!!.chaynsWebView.hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) { // Get the callback class
                    try {
                        val response = DesignSettingsChanged.DesignSettingsResponse(updateColor)
                        webView!!.chaynsWebView.getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response)
                    } catch (e: Exception) { // If anything goes wrong, log the error.
                        Log.e(TAG, e, "Update color exception")
                    }
                } else {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        val loginHeader = chaynsLoginHeader
                        webView!!.loadUrl(webView!!.addUrlParams(webView?.url
                                ?: ""), loginHeader)
                    }
                }
                // Updated only when a web view exists, so a call made without one is retried on
                // the next call.
                currentColorMode = updateColor
            }
        }
    }

    fun showErrorPage(force: Boolean = false) {
        // Returns early when the page is already visible at full alpha, unless force is set.
        // Reading clErrorContent here also builds and styles the view on first use.
        if (clErrorContent?.visibility == View.VISIBLE && clErrorContent?.alpha == 1f && !force) {
            return
        }
        val tvError = clErrorContent?.findViewById<TextView>(R.id.errorText)
        val bErrorButton = clErrorContent?.findViewById<Button>(R.id.errorButton)
        val ivError = clErrorContent?.findViewById<ImageView>(R.id.errorIcon)
        val fadeInAnimation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_in)
        fadeInAnimation.interpolator = DecelerateInterpolator()
        tvError?.startAnimation(fadeInAnimation)
        bErrorButton?.startAnimation(fadeInAnimation)
        ivError?.startAnimation(fadeInAnimation)
        // Alpha is restored to 1 because hideErrorPage sets it to 0; that also makes the
        // early-return check above fail after a hide.
        clErrorContent?.alpha = 1f
        clErrorContent?.visibility = View.VISIBLE
    }

    fun hideErrorPage() {
        // Alpha drops to 0 at once, while visibility becomes GONE only when the fade-out ends.
        clErrorContent?.alpha = 0f
        val fadeOutAnimation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_out)
        fadeOutAnimation.interpolator = DecelerateInterpolator()
        fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                clErrorContent?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        clErrorContent?.startAnimation(fadeOutAnimation)
    }

    /**
     * Returns the tapp background as color int.
     *
     * @return the tapps background as color int
     */
    private fun getTappBackground(colorMode: ColorManager.MODE?, mainColor: String?): Int {
        // A null mode yields 0, a fully transparent color int; the mainColor parameter does not
        // affect the result.
        return when (colorMode) {
            ColorManager.MODE.LIGHT -> ColorManager.COLORS.WHITE.color
            ColorManager.MODE.DARK -> ColorManager.COLORS.BACKGROUND10.color
            ColorManager.MODE.PURE -> ColorManager.COLORS.WHITE.color
            else -> 0
        }
    }

    companion object {
        /**
         * Log tag built from the fully qualified class name.
         */
        private val TAG = ChaynsLocationFragment::class.java.name
    }
}
