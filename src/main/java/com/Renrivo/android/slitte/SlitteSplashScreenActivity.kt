/*
 * Decides where the app goes at launch and then hands off to the next screen. onCreate first sends
 * password-reset links to the default browser and QR-code intents to the pay card screen.
 * Otherwise it either forwards at once or shows a full-screen splash whose bitmaps load on an IO
 * thread, and it updates start counters and the sound and shortcut preferences.
 * startSlitteActivity either routes to the login screen when login is forced, or copies the
 * launching intent's action, data and extras onto a SlitteActivity intent and finishes. The
 * rotation observer registered in onCreate is released in onDestroy.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.setupAppCenterSdk
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.AppStartAudioService
import com.Renrivo.android.slitte.utils.Preferences
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.renrivo.utilities.logger.Log

import java.io.File
import java.util.Locale

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SlitteSplashScreenActivity : Activity() {

    /**
     * Set in onCreate only after the password-reset check, so it stays null when that check ends
     * the activity early; onDestroy unregisters only a non-null observer.
     */
    private var rotationObserver: ContentObserver? = null

    /**
     * Optional bundle attached to the SlitteActivity intent under the "dialog" extra; it has
     * effect only if set before startSlitteActivity runs.
     */
    var dialogArgs: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        requestWindowFeature((Window.FEATURE_NO_TITLE))

        // Runs before anything else, so a reset link skips badge clearing, rotation registration
        // and all start bookkeeping.
        if (passwordResetLink()) {
            return
        }

        val aContext = SlitteApp.getAppContext()
        BadgeUtils.clearBadge(aContext)
        rotationObserver = registerRotationSensor(this)
        // A QR-code intent carrying both data and a username goes to the pay card screen and skips
        // the rest of onCreate.
        if (startPayByAppActivity()) {
            return
        }

        if (!SlitteApp.isChaynsApp) {
            // A return from background skips the splash and all bookkeeping below; any
            // "chaynsSite" bundle in the launching intent's extras is passed on, so
            // startSlitteActivity can post it after the start.
            if (SlitteApp.isAppFromBackground) {
                var data: Bundle? = null
                val intent = intent
                if (intent != null) {
                    val b = intent.extras
                    if (b != null) {
                        data = b.getBundle("chaynsSite")
                    }
                }
                startSlitteActivity(false, data)
                return
            }
            val decorView = window.decorView
            // Hides the status and navigation bars and lets the layout extend past the screen
            // edges, so the splash image covers the whole display.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setContentView(R.layout.startscreen)
            val ivSplashImage = findViewById<View>(R.id.ivSplashImage) as ImageView
            val ivSplashBrandingImage = findViewById<View>(R.id.ivSplashBrandingImage) as ImageView
            if (!SlitteApp.isChaynsApp) {
                // Bitmaps decode on an IO thread and arrive on the main thread, where the closure
                // gets both image views; its animation listener calls startSlitteActivity(true,
                // null) when the animation ends. onCreate does not wait and continues with the
                // bookkeeping below.
                loadSplashScreen()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(SlitteSplashScreenActivityOnCreateClosure(this, ivSplashBrandingImage, ivSplashImage))
            } else {
                startSlitteActivity(true, null)
            }
        }

        // A missing preference reads as 0, so the first counted start stores 1.
        val appStartCount = Preferences.getPreference(aContext, "PREF_NEW_APP_START_COUNT", 0)
        Preferences.setPreference(aContext, "PREF_NEW_APP_START_COUNT", appStartCount + 1)

        // An absent preference counts as a first start; only a stored false sets the splash data
        // flag below.
        val _isFirstStart = Preferences.getPreference(aContext, "first_start", true)

        // getIdentifier returns 0 when no raw resource named "appstart" is packaged; then the
        // enabled flag is removed and the sound is not started below.
        val _appStartSoundExists = resources.getIdentifier("appstart", "raw", aContext?.packageName) != 0
        if (!_appStartSoundExists) {
            Preferences.removePreference(aContext, "PREF_APP_START_SOUND_ENABLED")
        }

        // Both audio defaults are written only while the key is absent, so later changes are kept.
        if (!Preferences.exists(aContext, "PREF_PLAY_FIRST_START_AUDIO")) {
            Preferences.setPreference(aContext, "PREF_PLAY_FIRST_START_AUDIO", true)
            Preferences.setPreference(aContext, "PREF_AUDIO_PLAY_IN_BACKGROUND", true)
        }

        if (!_isFirstStart) {
            SlitteApp.setIsSplashscreenGetSlitteData(true)
        }

        Preferences.removePreference(this, "PREFERENCES_NOTIFICATION_MESSAGES")

        // Any failure while cancelling the notification is ignored, so start-up continues.
        try {
            val notiManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notiManager.cancel(6515)
        } catch (ignored: Exception) {

        }

        val runAsMarketApp = !SlitteApp.isInstalledFromStore
        // The shortcut is made at most once, because the flag is stored right after creation and
        // checked on every later start.
        if (runAsMarketApp && !Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_ICON_CREATED", false)) {
            ShortcutBuilder.createAppShortcut()
            Preferences.setPreference(aContext, "PREF_APP_ICON_CREATED", true)
        }

        // The sound is enabled by default when the preference is absent, and it plays only in
        // normal ringer mode, not in silent or vibrate mode.
        if (Preferences.getPreference(aContext, "PREF_APP_START_SOUND_ENABLED", true) && _appStartSoundExists) {
            val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                val intent = Intent(aContext, AppStartAudioService::class.java)
                startService(intent)
            }
        }

        // In this mode no splash is shown; the next screen starts right after the bookkeeping.
        if (SlitteApp.isChaynsApp) {
            startSlitteActivity(false, null)
        }

        val aplication = application
        setupAppCenterSdk(aplication)
    }

    /**
     * Returns true only when the launching intent has an action and a data URI whose text contains
     * "code", "restore" and "email", ignoring case. Any exception is printed and yields false, so
     * normal start-up proceeds.
     */
    private fun passwordResetLink(): Boolean {
        val intent = Intent(this, StartLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            // Clears any earlier reset parameter, so a stale value does not survive a launch
            // without a reset link.
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null)
            if (!TextUtils.isEmpty(this.intent?.action)) {
                val uri = this.intent.data
                if (uri != null
                        && uri.toString().contains("code", true)
                        && uri.toString().contains("restore", true)
                        && uri.toString().contains("email", true)) {
                    if (LoginManager.getInstance().isLoggedIn) {
                        LoginManager.getInstance().logout(false, "Password Reset")
                    }

                    setAuthorityPreference(uri)
                    checkQueryParams(uri)

                    // Reopens the same link in the default browser package; finishing is posted
                    // 100 ms later on the main thread, after the start has been requested.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.setPackage(SlitteApp.getDefaultBrowser())
                    startActivity(intent)
                    Handler().postDelayed({
                        finishAndRemoveTask()
                    }, 100)
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Starts the next screen and finishes this one. When the launching intent only brought the
     * task to front with an unhandled action, it just finishes. _withAnimation picks the
     * scale/slide or the fade transition, and a non-empty chaynsSiteBundle goes to a closure
     * posted 500 ms after the start.
     */
    fun startSlitteActivity(_withAnimation: Boolean, chaynsSiteBundle: Bundle?) {
        val intent = Intent(this, SlitteActivity::class.java)

        val settingsManager = SettingsManager.getINSTANCE(this)
        // With login forced and nobody logged in, a VIEW link is stored and forwarded to the login
        // screen under "INTENT_ACTION_CHAYNS_PROTOCOL", and SlitteActivity is never started.
        if (settingsManager.isForceLogin && !LoginManager.getInstance().isLoggedIn) {
            val loginIntent = Intent(this, StartLoginActivity::class.java)
            // Chayns protocol
            if (getIntent()?.getAction() == Intent.ACTION_VIEW) {
                val data = getIntent().data
                data?.let { uri ->
                    setAuthorityPreference(uri)
                    loginIntent.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                    loginIntent.data = uri
                    checkQueryParams(uri)
                }
            }
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(loginIntent)
            finish()
            return
        }
        if (null != dialogArgs) {
            intent.putExtra("dialog", dialogArgs)
        }



        val activity = this
        // Looks up dynamic link data in the launching intent; listeners registered with an
        // activity are removed by the Tasks API when that activity stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(activity, SlitteSplashScreenActivityStartSlitteActivityClosure)
                .addOnFailureListener(activity, SlitteSplashScreenActivityStartSlitteActivityClosure2);


        try {
            // The reset parameter is cleared before routing; only a VIEW link carrying all three
            // query values sets it again, through checkQueryParams.
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null)
            if (!TextUtils.isEmpty(getIntent()?.getAction())) {
                when (getIntent().action!!) {
                    SPLASH_INTENT_NOTIFICATION -> {
                        intent.action = SPLASH_INTENT_NOTIFICATION
                        intent.putExtras(getIntent())
                    }
                    // isNFCIntent returns the action itself only for the three NFC discovery
                    // actions, so this branch matches exactly those. If the intent has no extras,
                    // the !! throws, the catch prints it, and SlitteActivity still starts without
                    // the tag id.
                    isNFCIntent(getIntent()?.action!!) -> { // NFC
                        intent.action = getIntent().action
                        intent.putExtra(NfcAdapter.EXTRA_ID, getIntent().extras!!.getByteArray(NfcAdapter.EXTRA_ID))
                    }
                    "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI" -> { // Beacon Noti
                        intent.action = getIntent().action
                        intent.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", getIntent().getIntExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 0))
                        intent.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM", getIntent().getStringExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM"))
                    }
                    Intent.ACTION_VIEW -> {  // Chayns protocol
                        val data = getIntent().data
                        // A VIEW intent without data passes on neither an action nor a link.
                        data?.let {
                            setAuthorityPreference(data)
                            //data -> SlitteActivity
                            intent.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                            intent.data = it
                            checkQueryParams(it)
                        }
                    }
                    else -> {
                        // For any other action, an intent that only brought an existing task to
                        // front finishes here; otherwise SlitteActivity starts with no action set.
                        if (getIntent().flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
                            finish()
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Forwarded only when present; a value stored under another type reads as 0.
        if (getIntent() != null && getIntent().hasExtra("PREF_LAST_SELECTED_TAPP")) {
            intent.putExtra("PREF_LAST_SELECTED_TAPP", getIntent().getIntExtra("PREF_LAST_SELECTED_TAPP", 0))
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)

        if (_withAnimation) {
            overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_slide_out_bottom)
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        if (chaynsSiteBundle != null && chaynsSiteBundle.size() != 0) {
            Handler().postDelayed(SlitteSplashScreenActivityStartSlitteActivityClosure3(chaynsSiteBundle), 500)
        }

        finish()
    }

    /**
     * Returns its input for the three NFC discovery actions and a non-action placeholder
     * otherwise, so the when branch above compares equal only for NFC actions.
     */
    private fun isNFCIntent(action: String): String {
        return when (action) {
            NfcAdapter.ACTION_TAG_DISCOVERED -> NfcAdapter.ACTION_TAG_DISCOVERED
            NfcAdapter.ACTION_TECH_DISCOVERED -> NfcAdapter.ACTION_TECH_DISCOVERED
            NfcAdapter.ACTION_NDEF_DISCOVERED -> NfcAdapter.ACTION_NDEF_DISCOVERED
            else -> "NO_MATCHING_RESULT"
        }
    }

    // Only set the link preference for known chayns.cc and quiz domains.
    private fun setAuthorityPreference(uri: Uri) {
        // A URI without authority writes nothing. Hosts are lowercased with Locale.ROOT, so case
        // does not matter and the device locale has no effect.
        uri.authority?.let {
            when {
                it.lowercase(Locale.ROOT) == "chayns.cc" -> {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_CC_LINK_PARAM", uri.toString())
                }
                it.lowercase(Locale.ROOT) == "stadtquiz.de" -> {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
                }
                // These are substring checks, so subdomains and any host containing the text
                // match; the first matching branch wins, and the last three write the same key.
                it.lowercase(Locale.ROOT).contains(".stadtquiz.de") -> {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
                }
                it.lowercase(Locale.ROOT).contains("wmw-quiz.de") -> {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
                }
                else -> {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Stores nothing in the isChaynsApp mode or when any of the three values is missing. Example:
     * "?code=7&restore=r&email=e" stores "&code=7&restore=r&email=e", using values as decoded by
     * getQueryParameter.
     */
    private fun checkQueryParams(uri: Uri) {
        if (SlitteApp.isChaynsApp) {
            return
        }
        val code = uri.getQueryParameter("code") ?: return
        val restore = uri.getQueryParameter("restore") ?: return
        val email = uri.getQueryParameter("email") ?: return

        val queryString = String.format("&code=%s&restore=%s&email=%s", code, restore, email)
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", queryString)
    }

    private fun startPayByAppActivity(): Boolean {
        val intent = intent
        if (null != intent && intent.action == SPLASH_INTENT_QR_CODE) {
            val qrcodeData = getIntent()?.getByteArrayExtra("INTENT_QR_CODE_DATA")
            if (qrcodeData != null) {
                val username = getIntent()?.getStringExtra("INTENT_USERNAME_DATA")
                if (username != null) {
                    val iQRView = Intent(this, PayByAppCardActivity::class.java)
                    iQRView.putExtra("INTENT_QR_CODE_DATA", qrcodeData)
                    iQRView.putExtra("INTENT_USERNAME_DATA", username)
                    startActivity(iQRView)
                    finish()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Emits one SplashBitmaps and then completes. A field stays null when its file is absent; the
     * splash image also stays null when decoding throws, since Throwable, out-of-memory errors
     * included, is caught.
     */
    private fun loadSplashScreen(): Observable<SplashBitmaps> {
        return Observable.create { subscriber ->
            val splashBitmaps = SplashBitmaps()
            val fileAsset = File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))
            val fileBranding = File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png"))
            if (fileAsset.exists()) {
                try {
                    val displaymetrics = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(displaymetrics)
                    val screenHeight = displaymetrics.heightPixels
                    val screenWidth = displaymetrics.widthPixels

                    val options = BitmapFactory.Options()
                    // The first pass reads only the dimensions into outWidth and outHeight,
                    // without allocating pixels. The second pass decodes downsampled to the screen
                    // size, in RGB_565 (2 bytes per pixel) with dithering.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(fileAsset.absolutePath, options)
                    options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight)
                    options.inJustDecodeBounds = false
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    splashBitmaps.splashScreen = BitmapFactory.decodeFile(fileAsset.absolutePath, options)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (fileBranding.exists()) {
                // The branding image is decoded at full size with default options.
                splashBitmaps.branding = BitmapFactory.decodeFile(fileBranding.absolutePath)
            }
            subscriber.onNext(splashBitmaps)
            subscriber.onCompleted()
        }
    }

    override fun onDestroy() {
        rotationObserver?.let {
            unregisterRotationObserver(this, it)
        }
        super.onDestroy()
    }

    /**
     * Holds the two decoded bitmaps that loadSplashScreen passes to the onCreate closure.
     */
    inner class SplashBitmaps {
        var splashScreen: Bitmap? = null
        var branding: Bitmap? = null
    }

    companion object {
        /**
         * The fully qualified class name serves as the log tag.
         */
        val TAG: String = "${SlitteSplashScreenActivity::class.java.name}"
        const val SPLASH_INTENT_NOTIFICATION: String = "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"
        const val SPLASH_INTENT_QR_CODE: String = "com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE"

        /**
         * Doubles the factor while both halved dimensions, divided by it, still reach the request.
         * Example: a 2160x3840 image on a 1080x1920 screen gives halves 1080 and 1920; factor 2
         * leaves 540 and 960, so 2 is returned and the image decodes at 1080x1920. An image no
         * larger than the screen in both dimensions returns 1.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }
    }
}
