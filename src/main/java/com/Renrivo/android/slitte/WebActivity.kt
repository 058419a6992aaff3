/*
 * Shows one web page in a NewURLFragment, built from a Tab that handleIntent reads out of the
 * launching intent, and styles the action bar, status bar, navigation bar and container background
 * by app type and dark mode. onCreate finds the views, builds the Tab, adds the fragment and then
 * applies the bar colours; onNewIntent swaps the fragment for one built from the new intent.
 * onActivityResult sends the results of speech recognition, camera/QR scanning, internal-close and
 * payment flows to the fragment's web view. Bluetooth requests go through one BleManager, created
 * on first use. The callback stored by bleServer lets onResume and onStop switch the server on and
 * off again.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.File
import java.util.ArrayList

import kotlin.math.roundToInt

class WebActivity : BaseFragmentWebActivity() {
    /**
     * Root layout found in onCreate; handleIntent changes its bottom margin and
     * setContainerBackground paints its background colour, so both must run after it is assigned.
     */
    private var rlRoot: RelativeLayout? = null

    /**
     * List stored by setFBPermissions and handed to the web view.
     */
    private var permissions: ArrayList<String>? = null

    /**
     * Created by the first ble* call that needs it and reused by every later one.
     */
    private var bleManager: BleManager? = null
    /**
     * Last non-null callback given to bleServer; onResume and onStop pass it back to bleServer to
     * turn the server on and off.
     */
    private var bleServerCallback: Callback<Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or those lookups return null.
        this.setContentView(R.layout.base_activity)

        // From here on, getInstance returns this activity to other code.
        instance = this

        rlRoot = this.findViewById(R.id.rlRoot)
        rlWaitCursor = this.findViewById(R.id.rlWaitCursor)
        pbSlitteActivity = this.findViewById(R.id.pbSlitteActivity)

        // a click beside the web contents closes the activity
        findViewById<View>(android.R.id.content).setOnClickListener { exit(false) }
        // Runs after rlRoot is assigned because the colour branch paints rlRoot.
        setContainerBackground()
        initAndroid5()

        // With no intent there is nothing to show, so the activity finishes with the default
        // transition.
        if (intent == null) {
            this.exit(true)
            return
        }

        val bundle = Bundle()

        // handleIntent also sets the action bar title; this must happen before
        // handleSupportActionBar, which reads that title to style it.
        val tab = handleIntent(intent)

        // A null tab means the intent carried neither a Tab extra nor an external URL.
        if (tab == null) {
            this.exit(true)
            return
        }

        createFragment(bundle, tab)

        // The layout must contain pbSlitteActivity, because a missing view fails on the non-null
        // assertion.
        loadWaitCursor(this@WebActivity, pbSlitteActivity!!)

        // Dark styling is forced when the main SlitteActivity exists and reports a DARK location
        // colour mode; otherwise the system dark mode setting decides.
        if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) {
            handleSupportActionBar(true)
            handleStatusBar(true)
            setNavigationBarColor()
        } else {
            handleSupportActionBar(SlitteApp.isDarkModeOn(this))
            handleStatusBar(SlitteApp.isDarkModeOn(this))
            setNavigationBarColor()
        }
    }

    /**
     * Before API 23 this makes the status bar translucent so the window draws beneath it, then
     * pads the fragment container by the status bar height plus the theme's action bar height. For
     * example, 24 px plus 56 px gives a top padding of 80 px.
     */
    private fun initAndroid5() {
        // only for API versions below 23
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return
        }

        val layoutParams = findViewById<LinearLayout>(R.id.llFragmentContainer)
        var offset = SlitteApp.getStatusBarHeight()

        val tv = TypedValue()

        val window: Window = this.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )

        // If the theme has no actionBarSize attribute, only the status bar height is used as
        // padding.
        if (this.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            val actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
            offset += actionBarHeight
        }

        layoutParams?.setPadding(0, offset, 0, 0)
    }

    /**
     * Marks the tab to load on first show, passes it as a parcel under "TAB_ARGS_PARCEL" in the
     * fragment's arguments, and adds the fragment to llFragmentContainer.
     */
    private fun createFragment(bundle: Bundle, tab: Tab) {
        tab.setLoadOnFirstShow(true)
        bundle.putParcelable("TAB_ARGS_PARCEL", tab)
        m_urlFragment = Fragment.instantiate(
            SlitteApp.appContext!!,
            NewURLFragment::class.java.name,
            bundle
        ) as NewURLFragment
        // The fragment is added, not replaced, so onNewIntent removes the old one before calling
        // this.
        supportFragmentManager.beginTransaction()
            .add(R.id.llFragmentContainer, m_urlFragment!!)
            .commit()
    }

    /**
     * Outside the chayns app case only the toolbar colour is applied and the method returns,
     * leaving the title and back arrow untouched. Otherwise the background comes from the dark or
     * light colour resource, and then the title and arrow are tinted.
     */
    private fun handleSupportActionBar(isDarkMode: Boolean) {
        // setting action bar background colour
        if (supportActionBar == null) {
            return
        }

        if (!SlitteApp.isChaynsApp()) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            return
        } else {
            if (isDarkMode) {
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            this,
                            R.color.custom_bootom_nav_bar_background_dark_mode
                        )
                    )
                )
            } else {
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            this,
                            R.color.custom_bootom_nav_bar_background_light_mode
                        )
                    )
                )
            }
        }

        // setting the back arrow colour
        val backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // A null title becomes an empty string, so every span below covers length 0 and has no
        // effect.
        val title = supportActionBar?.title ?: ""
        val spannableTitle = SpannableString(title)

        // Title and back arrow always get the same colour: the default scheme colour in light
        // mode, white in dark mode, or menuActiveIcon for the third case.
        if (SlitteApp.isChaynsApp() && !isDarkMode) {
            // Set text color for title
            spannableTitle.setSpan(
                ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Set back arrow color
            backArrow?.setColorFilter(
                SlitteApp.getDefaultColorSchemeColor(),
                PorterDuff.Mode.SRC_ATOP
            )
        } else if (SlitteApp.isChaynsApp() && isDarkMode) {
            // Set text color for title
            spannableTitle.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Set back arrow color
            backArrow?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            // Set text color for title
            spannableTitle.setSpan(
                ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Set back arrow color
            backArrow?.setColorFilter(
                ColorManager.getINSTANCE().menuActiveIcon,
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // Set text size for title
        spannableTitle.setSpan(
            AbsoluteSizeSpan(28, true),
            0,
            spannableTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The size span is in dip because of the true flag, and the typeface span sets the whole
        // title to sans-serif.
        spannableTitle.setSpan(
            TypefaceSpan("sans-serif"),
            0,
            spannableTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // Update action bar
        supportActionBar?.setHomeAsUpIndicator(backArrow)
        // The title is set only after all spans are attached, so the styled copy replaces the
        // plain one.
        supportActionBar?.title = spannableTitle
    }

    /**
     * Status bar colour follows the same three-way choice as the action bar background, and the
     * text colour is then set from isDarkMode alone.
     */
    private fun handleStatusBar(isDarkMode: Boolean) {
        // setting status bar background color
        if (SlitteApp.isChaynsApp() && !isDarkMode) {
            SlitteApp.setStatusBarColor(
                this,
                ContextCompat.getColor(
                    this,
                    R.color.custom_bootom_nav_bar_background_light_mode
                )
            )
        } else if (SlitteApp.isChaynsApp() && isDarkMode) {
            SlitteApp.setStatusBarColor(
                this,
                ContextCompat.getColor(
                    this,
                    R.color.custom_bootom_nav_bar_background_dark_mode
                )
            )
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        SlitteApp.setStatusBarTextColor(this, isDarkMode)
    }

    /**
     * If the new intent yields no tab, the current fragment stays. Title and margin changes made
     * inside handleIntent still take effect.
     */
    override fun onNewIntent(intent: Intent) {
        Log.v(TAG, "onNewIntent")

        super.onNewIntent(intent)
        val tab = this.handleIntent(intent) ?: return
        // Removal and the new add are separate commits, queued in that order.
        m_urlFragment?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        createFragment(Bundle(), tab)
    }

    /**
     * Each request code is routed to a matching callback on the fragment's web view; codes not
     * listed here are ignored after super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(
            TAG, "onActivityResult",
            LogData().add("resultCode", resultCode).add("requestCode", requestCode)
        )
        super.onActivityResult(requestCode, resultCode, data)

        // Internal close: with no data nothing is forwarded; otherwise the result string, which
        // may be null, goes to closeInternalFired.
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT) {
            // active webview is closing... pass result
            if (data == null) return
            // Reads the result string stored under "BUNDLE_RESULT_OBJECT", if any.
            val result = data.extras?.getString("BUNDLE_RESULT_OBJECT")
            m_urlFragment?.webView?.closeInternalFired(result)
        } else if (requestCode == 684) {
            // speech to text
            if (resultCode == RESULT_OK && data != null) {
                // On success the list of recognised phrases is sent; a cancel or missing data
                // sends null, so the page gets an answer either way.
                val text =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                m_urlFragment?.webView?.fireSpeechToTextCallback(text)
            } else {
                m_urlFragment?.webView?.fireSpeechToTextCallback(null)
            }
        } else if (requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
            // Without a web view no result is fired. The result code is not checked, so only the
            // presence of the QR string decides what is sent.
            val webView = (m_urlFragment as NewURLFragment).webView ?: return

            var result: String? = null

            val b = data?.extras
            if (b != null) {
                result = b.getString(CameraActivity.INTENT_QR_CODE_RESULT)
            }

            if (result != null) {
                var gl: RequestGeoLocationCall.GeoLocation? = null
                // result is non-null only when data had extras, so data is non-null here; the
                // location is passed only if the extra really is a GeoLocation.
                if (data!!.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                    val o = data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)
                    if (o is RequestGeoLocationCall.GeoLocation) {
                        gl = o
                    }
                }

                webView.fireQRCodeResult(result, gl)
            } else {
                webView.fireQRCodeResult(null, null)
            }
        } else if (requestCode == 31245) {
            // Google Pay payment data
            val iChaynsWebView = m_urlFragment?.webView?.chaynsWebView
            // Payment results are delivered only if the web view registered that callback. Cancel
            // and error both answer null, and any other result code gets no call.
            if (iChaynsWebView != null && iChaynsWebView.hasCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)) {
                when (resultCode) {
                    RESULT_OK -> {
                        val paymentData = PaymentData.getFromIntent(data!!)
                        iChaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                            .callback(paymentData)
                    }
                    RESULT_CANCELED ->
                        iChaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                            .callback(null)
                    AutoResolveHelper.RESULT_ERROR ->
                        iChaynsWebView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
                            .callback(null)
                }
            }
        }
    }

    /**
     * The window background is set before super.onStart: transparent when isChaynsApp is true,
     * otherwise the colour manager's tapp background.
     */
    override fun onStart() {
        if (SlitteApp.isChaynsApp()) {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            window?.setBackgroundDrawable(
                ColorDrawable(ColorManager.getINSTANCE().tappBackground)
            )
        }

        super.onStart()
    }

    /**
     * Turns the BLE server off with the stored callback. Then, if the bluetooth preference
     * (default true) allows it and the person finder is not yet advertising, it restarts
     * advertising.
     */
    override fun onStop() {
        if (SlitteApp.isChaynsApp()) {
            bleServerCallback?.let { bleServer(false, it) }

            if (Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_BLUETOOTH", true) &&
                !BlePersonFinderManager.get(this).isAdvertising
            ) {
                BlePersonFinderManager.get(this).startBle()
            }
        }

        super.onStop()
    }

    /**
     * Re-enables the BLE server that onStop turned off, but only if a callback was stored earlier.
     */
    override fun onResume() {
        super.onResume()
        if (SlitteApp.isChaynsApp()) {
            bleServerCallback?.let { bleServer(true, it) }
        }
    }

    /**
     * Resets the main activity's toolbar colour and all web dialogs before the activity is torn
     * down.
     */
    override fun onDestroy() {
        // reset toolbar background color on webactivity destroy
        SlitteActivity.getInstance()
            ?.setToolbarBackgroundColor(false, true, SlitteActivity.getInstance() as Activity)

        WebDialog.getInstance()?.resetWebDialogs()

        super.onDestroy()
    }

    /**
     * With withAnimation false both enter and exit transitions become no_anim; true leaves the
     * default finish animation.
     */
    private fun exit(withAnimation: Boolean) {
        this.finish()
        if (!withAnimation) {
            this.overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
        }
    }

    /**
     * Later extras override earlier ones. An intent with both INTENT_EXTRA_TAPP and
     * INTENT_EXTRA_URL_EXTERN yields a new Tab holding only that URL, plus the icon if one is
     * given. The title extra likewise overrides a SubTapp's button text.
     */
    private fun handleIntent(_intent: Intent): Tab? {
        Log.v(TAG, "handleIntent")

        var retTab: Tab? = null

        if (_intent.hasExtra(INTENT_EXTRA_TAPP)) {
            retTab = _intent.getParcelableExtra<Tab>(INTENT_EXTRA_TAPP)

            if (retTab is SubTapp && retTab.buttonText != null) {
                supportActionBar?.title = retTab.buttonText
            }
        }

        if (_intent.hasExtra("INTENT_EXTRA_TITLE")) {
            supportActionBar?.title = _intent.getStringExtra("INTENT_EXTRA_TITLE")
        }

        if (_intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
            // Standard created for external URLs
            retTab = Tab()
            retTab.url = _intent.getStringExtra("INTENT_EXTRA_URL_EXTERN")
        }

        // The icon is applied only when one of the branches above produced a tab.
        if (retTab != null && _intent.hasExtra(INTENT_EXTRA_ICON)) {
            retTab.icon = _intent.getStringExtra(INTENT_EXTRA_ICON)
        }

        // The margin is applied only when the boolean extra is true; missing means false. If
        // rlRoot's layout params are not RelativeLayout params, the safe cast gives null and
        // nothing changes.
        if (_intent.hasExtra(INTENT_EXTRA_BOTTOM_MARGIN) && _intent.getBooleanExtra(
                INTENT_EXTRA_BOTTOM_MARGIN,
                false
            )
        ) {
            val params = rlRoot?.layoutParams as? RelativeLayout.LayoutParams
            // The dimension in pixels is truncated to an int, so 56.7 becomes 56.
            params?.bottomMargin = resources.getDimension(R.dimen.bottom_navigation_height).toInt()
            rlRoot?.requestLayout()
        }

        return retTab
    }

    /**
     * While a web dialog is shown, back only posts an event and the activity stays. Otherwise it
     * finishes with a slide-out-to-right animation.
     */
    override fun onBackPressed() {
        if (WebDialog.getInstance()?.isWebDialogIsShown == true) {
            EventBus.getInstance()
                .post(OnBackPressedEvent())
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
        }
    }

    /**
     * The Tab stored as the web view's tag, or null when there is no web view or the tag is not a
     * Tab.
     */
    protected val tab: Tab?
        get() {
            return m_urlFragment?.webView?.tag as? Tab
        }

    /**
     * Home finishes the activity, but the item is still passed to super, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")

        // handle back button
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The list is kept even when no web view exists yet; it is forwarded at once only when the
     * chayns web view is present.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        this.permissions = permissions
        if (m_urlFragment?.webView?.chaynsWebView != null) {
            m_urlFragment?.webView!!.chaynsWebView!!.setFBPermissions(this.permissions)
        }
    }

    /**
     * Doubles the factor while both halved sides, divided by it, stay above the request. For
     * 4000x3000 with a request of 1000x750, the halves are 2000x1500, the loop stops at 2, and
     * decoding gives 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight &&
                halfWidth / inSampleSize > reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Two passes: the first fills only outWidth and outHeight without allocating pixels, and the
     * second decodes using the computed inSampleSize.
     */
    private fun decodeSampledBitmap(_fileName: String, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(_fileName, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(_fileName, options)
    }

    /**
     * Keeps RGB and scales alpha. Example: 0xFFF9F9F9 with ratio 0.5 gives alpha 255 × 0.5 =
     * 127.5, rounded to 128.
     */
    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        return Color.argb(
            (Color.alpha(color) * ratio).roundToInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * When isChaynsApp is true, only a fixed light or dark overlay colour is set. Otherwise a
     * location design background colour takes precedence over the stored background image, and the
     * overlay is tinted with an alpha from canvasOpacity.
     */
    private fun setContainerBackground() {
        val m_ivContainerBg = findViewById<ImageView>(R.id.ivContainerBg)
        val m_vContainerOverlay = findViewById<View>(R.id.vContainerOverlay)

        if (SlitteApp.isChaynsApp()) {
            if (!SlitteApp.isDarkModeOn(this)) {
                // set background color for fragment.
                m_vContainerOverlay.setBackgroundColor(Color.parseColor("#F9F9F9"))
            } else {
                // set background color for fragment.
                m_vContainerOverlay.setBackgroundColor(Color.parseColor("#1E1E1E"))
            }
            return
        }

        // 0 marks "no colour"; a parsed colour whose value is 0 also falls through to the image
        // branch.
        var bg = 0
        var opacity = 0.0f

        val locationSettings = SettingsManager.getINSTANCE(this).locationSettings
        val themeMode = SettingsManager.getINSTANCE(this).themeMode

        if (locationSettings != null && locationSettings.design?.backgroundColor != null) {
            bg = Color.parseColor(locationSettings.design?.backgroundColor)
        }

        var canvasOpacity = 0.0f
        if (locationSettings != null && locationSettings.design != null) {
            canvasOpacity = locationSettings.design?.canvasOpacity ?: 0.0f
        }

        // opacity stays 0 unless canvasOpacity is positive, which makes the overlay fully
        // transparent.
        if (canvasOpacity > 0) {
            opacity = locationSettings?.design?.canvasOpacity ?: 0.0f
        }

        if (bg != 0) {
            // background color
            val bgColorValue = bg
            runOnUiThread {
                m_ivContainerBg?.setImageDrawable(null)
                rlRoot?.setBackgroundColor(bgColorValue)
            }
        } else {
            // background image
            val f = File(
                FileManager.getImagePath(
                    SlitteApp.appContext,
                    FileManager.eImageTypes.BackgroundImage,
                    "app_background.png"
                )
            )
            if (f.exists()) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(f.path, options)

                val photoWidth = options.outWidth
                val photoHeight = options.outHeight

                // The requested size equals the image's own size, so calculateInSampleSize returns
                // 1 and the image decodes at full size.
                val bitmapBg = decodeSampledBitmap(f.absolutePath, photoWidth, photoHeight)

                runOnUiThread {
                    val drawable: Drawable = BitmapDrawable(resources, bitmapBg)
                    m_ivContainerBg?.setImageDrawable(drawable)
                }
            }
        }

        // overlay color depends on the theme mode
        val bgColorValue = if (themeMode == ColorManager.MODE.DARK) {
            ColorManager.getINSTANCE().toolbar
        } else {
            // set background color for fragment.
            Color.parseColor("#FFF9F9F9")
        }

        // Called from onCreate on the main thread, so these blocks run at once.
        runOnUiThread {
            val color = getColorWithAlpha(bgColorValue, if (opacity >= 0) opacity else 1.0f)
            m_vContainerOverlay.setBackgroundColor(color)
        }
    }

    /**
     * A null callback keeps the stored one, which is what onResume and onStop depend on. If no
     * callback was ever given, nothing happens and no manager is created.
     */
    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        if (callback != null) {
            bleServerCallback = callback
        }
        if (bleServerCallback != null) {
            if (bleManager == null) {
                bleManager = BleManager(this)
            }
            bleManager?.bleServer(enabled, this.bleServerCallback)
        }
    }

    /**
     * The callback is passed straight through and not stored, unlike bleServer's.
     */
    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager?.bleWifiScan(setupKey, callback)
    }

    fun bleConnectWifi(
        setupKey: String?,
        ssid: String?,
        security: Int,
        key: String?,
        username: String?,
        password: String?,
        callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?
    ) {
        // Same lazy creation as bleWifiScan, so every ble call shares a single manager.
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
    }

    fun bleSetLanConfig(
        setupKey: String?,
        activeDhcp: Boolean,
        ipAddress: String?,
        defaultGateway: String?,
        dnsServer: String?,
        subnetMask: String?,
        callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?
    ) {
        // The LAN settings and callback are forwarded unchanged to the shared manager.
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager?.bleSetLanConfig(
            setupKey,
            activeDhcp,
            ipAddress,
            defaultGateway,
            dnsServer,
            subnetMask,
            callback
        )
    }

    /**
     * Dark when system dark mode is on, or when the main activity's open location fragment reports
     * a DARK colour mode.
     */
    private fun setNavigationBarColor() {
        var isDark = false
        if (SlitteApp.isDarkModeOn(this)) {
            isDark = true
        } else {
            if (SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
                isDark = true
            }
        }
        SlitteApp.setNavigationBarColor(this, isDark)
    }

    companion object {
        /**
         * Full class name, used as the log tag.
         */
        val TAG: String = WebActivity::class.java.name

        /**
         * Assigned directly in onCreate.
         */
        private var instance: WebActivity? = null
        private fun setInstance(webActivity: WebActivity?) {
            instance = webActivity
        }

        fun getInstance(): WebActivity? {
            return instance
        }

        /**
         * Extra keys that handleIntent reads from the launching intent.
         */
        const val INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP"
        const val INTENT_EXTRA_SEND_AUTH = "INTENT_EXTRA_SEND_AUTH"
        const val INTENT_EXTRA_CHAYNS = "INTENT_EXTRA_CHAYNS"
        const val INTENT_EXTRA_ICON = "INTENT_EXTRA_ICON"
        const val INTENT_EXTRA_BOTTOM_MARGIN = "INTENT_EXTRA_BOTTOM_MARGIN"
    }
}
