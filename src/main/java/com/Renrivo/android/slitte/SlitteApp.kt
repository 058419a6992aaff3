/*
 * Holds process-wide state and helpers for the whole app: a custom Application that wires up
 * startup, reacts to the process going to the background or foreground, and exposes a large
 * companion object of static-style accessors. onCreate stores the application context into
 * appContext, and almost every companion member reads it afterwards, so nothing here may run
 * before onCreate. The lifecycle callbacks use m_isAppStart, isAppForeground and
 * isAppFromBackground to tell the first start from later returns. Most other state, such as
 * per-tapp URL params and callbacks, server maps, bottom-tab lists and cached flags, lives in
 * mutable companion fields that any caller can read or replace.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.beacon.NewBeaconManager
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.sdk.login.tobit.models.UACGroup
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnGoogleApiClientConnectionFailed
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.PaymentManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper
import com.Renrivo.android.slitte.utils.analytics.ChaynsExceptionParser
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.gms.analytics.ExceptionReporter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.squareup.otto.Subscribe
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class SlitteApp : Application(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ColorManager.IColorInitialize, LifecycleObserver {

    /**
     * Runs once per process; the order of the steps matters because later steps read state that
     * earlier ones set up.
     */
    override fun onCreate() {
        Log.v(TAG, "onCreate")
        super.onCreate()

        // Must come first: the companion getters, preference helpers and managers called below all
        // read appContext and would throw on its !! uses if it were still null.
        appContext = applicationContext

        // Set before the lifecycle observer is registered, so the first ON_START goes through the
        // startup branch of onAppForegrounded and then clears this flag;
        // checkGooglePlayAvailability also only logs while it is true.
        m_isAppStart = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        EventBus.getInstance().register(this)

        // The result is not used here; the call only logs a warning when Play services are missing
        // during startup.
        checkGooglePlayAvailability()

        // Checked with update=false first and persisted by the second call only after push data,
        // cache and timestamps are cleared. The stored version and language are therefore written
        // last, after the cleanup steps.
        if (hasEnvironmentChanged(false)) {
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
            clearCache()
            resetTimeStamps()
            hasEnvironmentChanged(true)
        }

        beaconManager = NewBeaconManager(appContext)
        BeaconHandler.getInstance()

        // Needs a logged-in session from LoginManager, since the migration dereferences
        // tobitSession with !! whenever old settings are present.
        setUACGroupsFromOldSettings()

        // Analytics is switched on only when the settings carry at least one tracking id; an empty
        // or null list leaves it in its default state.
        if (SettingsManager.getINSTANCE(this).gaIds != null && SettingsManager.getINSTANCE(this).gaIds.size > 0) {
            AnalyticsHelper.setEnableAnalytics(true)
            AnalyticsHelper.setTrackingIds(SettingsManager.getINSTANCE(this).gaIds)
        }

        if (PaymentManager.getINSTANCE().isAvailable)
            PaymentManager.getINSTANCE().initialize(this)

        // Swaps the exception parser only when the current default handler is the analytics
        // ExceptionReporter; any other handler is left untouched.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        if (handler is ExceptionReporter) {
            handler.setExceptionParser(ChaynsExceptionParser())
        }

        // The client is built here with the location API and this class as its callbacks;
        // connection failures come back through onConnectionFailed.
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        // Bluetooth person finding starts only in the variant where isChaynsApp() is true, and
        // only while the preference is on; the preference defaults to true.
        if (isChaynsApp()) {
            if (Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
                BlePersonFinderManager.get(this).startBle()
        }

        // WebView.setSafeBrowsingWhitelist exists from API 27, so older devices skip the allowlist
        // entirely; a failure on newer devices is logged and startup continues.
        if (Build.VERSION.SDK_INT >= 27) {
            var safeBrowsingWhitelist: MutableList<String> = ArrayList()
            safeBrowsingWhitelist.add("chayns-static.space")
            safeBrowsingWhitelist.add("chayns.net")
            safeBrowsingWhitelist.add("renrivo.com")
            safeBrowsingWhitelist.add("bootstrapcdn.com")
            safeBrowsingWhitelist.add("tsimg.space")
            safeBrowsingWhitelist.add("tsimg.cloud")
            safeBrowsingWhitelist.add("stripe.com")
            safeBrowsingWhitelist.add("stripe.network")
            safeBrowsingWhitelist.add("david3.de")
            try {
                WebView.setSafeBrowsingWhitelist(safeBrowsingWhitelist, null)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setSafeBrowsingWhitelist exception")
            }
        }

        isGooglePlayServicesAvailable

        HuaweiMessageService.enableCrashCollection(false)

        // Counts every process start, including restarts after the process was killed in the
        // background.
        AppReviewManager.getInstance(this).incrementAppStart(this)
    }

    /**
     * Reports whether the version code grew or the display language differs from the last stored
     * values, and with update=true stores the current ones. A first run (no stored version, -1)
     * always counts as changed. Example: stored version 120, current 121 → true; with update it
     * stores 121.
     */
    private fun hasEnvironmentChanged(update: Boolean): Boolean {
        var hasChanged: Boolean
        val appVersion = StaticMethods.getVersionCode(this)
        val oldAppVersion = Preferences.getPreference(this, "PREF_OLD_APP_VERSION", -1)
        // A lower version code, as after a downgrade, does not count as a change unless the
        // language also differs.
        hasChanged = appVersion > oldAppVersion || oldAppVersion == -1

        // displayLanguage is the localized language name, so the comparison is against that name
        // and not against a language code.
        val currentLanguage = Locale.getDefault().displayLanguage
        val oldLanguage = Preferences.getPreference(this, "PREF_OLD_APP_LANGUAGE", null)
        hasChanged = hasChanged || oldLanguage != currentLanguage

        // Values are written only when something changed, so a call with update=true on an
        // unchanged install writes nothing.
        if (hasChanged && update) {
            Preferences.setPreference(this, "PREF_OLD_APP_VERSION", appVersion)
            Preferences.setPreference(this, "PREF_OLD_APP_LANGUAGE", currentLanguage)
        }

        return hasChanged
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // MultiDex.install has to run this early, before code from secondary dex files is loaded,
        // which is why it sits in attachBaseContext and not in onCreate.
        MultiDex.install(this)
    }

    /**
     * One-time migration of UAC groups from the old PREF_SETTINGS JSON into the login session.
     * Once that preference exists it is cleared on every exit path: when the session already has
     * groups, on unparsable JSON, when the UACGroups object or its Items array is missing, and
     * after a successful copy. So the migration runs at most once.
     */
    private fun setUACGroupsFromOldSettings() {
        val oldSettings = Preferences.getPreference(SlitteApp.appContext, "PREF_SETTINGS", null)

        if (oldSettings != null) {
            // Groups already present in the session take precedence; the old data is dropped
            // without merging.
            if (LoginManager.getInstance()!!.tobitSession!!.uacGroups != null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS", null)
                return
            }

            var oldSettingsJson: JSONObject? = null
            try {
                oldSettingsJson = JSONObject(oldSettings)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (oldSettingsJson == null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS", null)
                return
            }

            val userSettings = oldSettingsJson.optJSONObject("UACGroups")
            if (userSettings == null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS", null)
                return
            }

            val jsonArray = userSettings.optJSONArray("Items")
            if (jsonArray == null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS", null)
                return
            }

            val mUACGroups = ArrayList<UACGroup>()

            val arrayLength = jsonArray.length()
            // Entries that are not JSON objects are skipped. A missing GroupID becomes 0, a
            // missing Name an empty string, and a missing Active flag true.
            for (i in 0 until arrayLength) {
                val uacGroupJson = jsonArray.optJSONObject(i) ?: continue
                val groupId = uacGroupJson.optInt("GroupID")
                val groupName = uacGroupJson.optString("Name")
                val isActive = uacGroupJson.optBoolean("Active", true)
                val uacGroup = UACGroup(groupId, groupName, isActive)

                mUACGroups.add(uacGroup)
            }

            LoginManager.getInstance()!!.tobitSession!!.uacGroups = mUACGroups
            Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS", null)
        }
    }

    override fun initializeColorManager() {

    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * Reposts Play services connection failures on the app event bus so that subscribers can react
     * with the error code.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        EventBus.getInstance().post(OnGoogleApiClientConnectionFailed(connectionResult.errorCode))
    }

    /** the radio stream's state as AudioStreamService reports it (an error report has no status) */
    @Subscribe
    fun onAudioStreamStatusChanged(event: OnAudioStreamStatusChangedEvent) {
        // A report without a status always counts as not playing, whatever its playing flag says.
        isPlayStream = event.status != null && event.isIsPlaying
    }

    /**
     * Bound to the process lifecycle, so this fires when the app as a whole leaves the foreground,
     * not when a single activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
        Log.d(TAG, "SlitteApp in background")
        isAppForeground = false
        isAppFromBackground = true
        // The token renew loop stops on every background switch; onAppForegrounded restarts it on
        // later returns, but only when logged in.
        LoginManager.getInstance().stopRenewLoop()
        if (isChaynsApp()) {
            // Each call goes through the nullable activity singleton, so nothing happens when no
            // SlitteActivity instance exists.
            SlitteActivity.getInstance()?.hideShowBubbleQR(true)
            SlitteActivity.getInstance()?.closeBadgesSocket()
            SlitteActivity.getInstance()?.slidingQRScannerLayout?.qrScannerDialog?.stopCamera()

            SlitteActivity.getInstance()?.let {
                it.showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, SlitteActivity.getInstance() == null || !SlitteActivity.getInstance()!!.isSmartClientVisible)

                // When the same-person check disagrees with the stored flag, a push registration
                // data request is started on a background thread. The same check runs again in
                // onAppForegrounded.
                if (it.isSamePerson() != Preferences.getPreference(it, "PREF_INTERSOM_IS_SAME_USER", false))
                    TaskExecutor.executeAsynchronous(Runnable { startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration)) })
            }
        }
    }

    /**
     * Counterpart of onAppBackgrounded for the whole process; the first call after process start
     * takes the else branch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        // Updated on every foreground switch, including the first one at startup; the setter is
        // private, so only this callback changes it.
        lastTimeAppForegrounded = System.currentTimeMillis()
        // Later returns refresh the error header and push registration, and for logged-in users
        // restart the renew loop with a forced token check.
        if (!m_isAppStart) {
            SlitteActivity.getInstance()?.let {
                it.showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, SlitteActivity.getInstance() == null || !SlitteActivity.getInstance()!!.isSmartClientVisible)

                if (it.isSamePerson() != Preferences.getPreference(it, "PREF_INTERSOM_IS_SAME_USER", false))
                    TaskExecutor.executeAsynchronous(Runnable { startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration)) })
            }

            if (LoginManager.getInstance().isLoggedIn) {
                LoginManager.getInstance().startRenewLoop(true)
                LoginManager.getInstance().checkTokenRenew(true)
            }
        } else {
            // First foreground after process start: the flag is cleared so that later ON_START
            // events take the branch above, and only a plain token check runs.
            m_isAppStart = false
            LoginManager.getInstance().checkTokenRenew()
        }

        isAppForeground = true

        isAppFromBackground

        // The setter also writes PREF_APP_APP_FROM_BACKGROUND, so the stored value is false after
        // every foreground switch.
        isAppFromBackground = false

        if (isChaynsApp()) {
            SlitteActivity.getInstance()?.hideShowBubbleQR(false)
            if (LoginManager.getInstance().isLoggedIn) {
                LoginManager.getInstance().checkSmartClientStatus(true)
            }

            // Badges are refreshed only when the smart client status is ACTIVE at this moment; an
            // asynchronous status check started just above does not wait here.
            if (LoginManager.getInstance().isSmartClientActive == LoginManager.SmartClientStatus.ACTIVE) {
                LoginManager.getInstance().updateSmartClientBadges()
            }
        }
    }

    companion object {
        fun setAppForeground(foreground: Boolean) { isAppForeground = foreground }
        fun isEnableSlidingQrScanner() = isEnableSlidingQrScanner
        fun setChaynsBottomTabs(tabs: ArrayList<Tab>?) { chaynsBottomTabs = tabs }
        fun setExtraTabsList(tabs: ArrayList<Tab>?) { extraTabsList = tabs }
        fun getCurrentScreenOrientation() = currentScreenOrientation
        fun isPlayStream() = isPlayStream
        fun getAppContext() = appContext
        fun setAppContext(context: Context?) { appContext = context }
        fun getNavigationBarHeight() = navigationBarHeight
        fun getStatusBarHeight() = statusBarHeight
        fun getDefaultColorSchemeColor() = defaultColorSchemeColor
        fun getHuaweiServicesVersionCode() = huaweiServicesVersionCode
        fun getScreenHeight() = screenHeight
        fun getSiteID() = siteID
        fun getDavidServersPref() = davidServersPref
        fun isWebViewWithKnownCachingIssues() = isWebViewWithKnownCachingIssues
        fun isDebug() = isDebug
        fun getDefaultBrowser() = defaultBrowser
        fun getAppModeSettings() = appModeSettings
        private val TAG = SlitteApp::class.java.name

        /**
         * Fixed prefix of a service UUID; bleServiceUuid appends the hex form of the setup key to
         * fill the last group.
         */
        private const val SERVICE_UUID = "7a3e7a72-5bdb-405c-bc19-"

        /**
         * Reads are synchronized and the field is volatile, so the foreground flag written from
         * lifecycle callbacks is visible on any thread; the setter gets a distinct JVM name to
         * avoid a clash with setAppForeground.
         */
        @get:Synchronized
        @Volatile
        @set:JvmName("setAppForegroundValue")
        var isAppForeground = false
        var lastTimeAppForegrounded = 0L
            private set

        /**
         * Parsed again from the PREF_SETTINGS_APP_MODE JSON on every access, so each read returns
         * a new object and changes to it are not saved. A missing preference yields a default
         * AppModeSettings.
         */
        @get:JvmName("appModeSettingsValue")
        val appModeSettings: AppModeSettings
            get() {
                val settings = Preferences.getPreference(appContext, "PREF_SETTINGS_APP_MODE", null)
                return if (settings != null) {
                    Gson().fromJson(settings, AppModeSettings::class.java)
                } else {
                    AppModeSettings()
                }
            }

        /**
         * Returns the browser package for custom tabs: the Chrome package when it is installed and
         * enabled, otherwise a package that handles https VIEW intents, or null when none does.
         */
        @get:JvmName("defaultBrowserValue")
        val defaultBrowser: String?
            get() {
                var browser: String? = "com.android.chrome"

                val logData = LogData()
                val pm = appContext!!.packageManager

                var ai: PackageInfo? = null
                try {
                    ai = pm.getPackageInfo("com.android.chrome", 0)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not get chrome as default browser")
                }

                // Chrome counts only when its package is found and enabled; a disabled install
                // falls through to the resolver query.
                if (ai != null && ai.applicationInfo.enabled) {
                    logData.add("defaultChrome", true)
                    // Use chrome as the default browser
                } else {
                    logData.add("defaultChrome", false)

                    // MATCH_DEFAULT_ONLY limits the query to activities that accept the default
                    // category, as a plain link click would.
                    val respolvers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://google.de")), PackageManager.MATCH_DEFAULT_ONLY)
                    val ownPackageName = if (appContext != null) appContext!!.packageName else null

                    // Only the first resolver is checked; if it is this app, the first resolver of a new query is used
                    for (r in respolvers) {
                        if (r.activityInfo.packageName != ownPackageName) {
                            return r.activityInfo.packageName
                        }

                        val fallbackResolvers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://google.de")), PackageManager.MATCH_DEFAULT_ONLY)
                        for (fallback in fallbackResolvers) {
                            return fallback.activityInfo.packageName
                        }
                        break
                    }
                    browser = null
                }

                return browser
            }

        /**
         * Lazily loaded: the first read takes PREF_ENABLE_SLIDING_SCANNER, defaulting to
         * isChaynsApp(), and caches it. Later reads use the cached field until the setter changes
         * it.
         */
        @get:JvmName("isEnableSlidingQrScannerValue")
        var isEnableSlidingQrScanner: Boolean? = null
            get() {
                if (field == null) {
                    field = Preferences.getPreference(
                        appContext, "PREF_ENABLE_SLIDING_SCANNER", isChaynsApp())
                    return field
                }
                return field
            }
            set(pEnableSlidingQrScanner) {
                field = pEnableSlidingQrScanner
                Preferences.setPreference(
                    appContext,
                    "PREF_ENABLE_SLIDING_SCANNER",
                    pEnableSlidingQrScanner!!)
            }

        /**
         * Checked live on every read and requires appContext to be set, or the !! throws.
         */
        val isGooglePlayServicesAvailable: Boolean
            get() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext!!) == ConnectionResult.SUCCESS


        /**
         * Get and set are synchronized on the companion, and the field is volatile, so the current
         * tapp id stays consistent across threads.
         */
        @Synchronized
        fun getCurrentTappId(): Int {
            return currentTappId
        }

        @Synchronized
        fun setCurrentTappId(i: Int) {
            currentTappId = i
        }

        /**
         * -2 is both the initial value and the value that makes setCurrentScreenOrientation apply
         * the device rotation setting to the activity.
         */
        @get:JvmName("currentScreenOrientationValue")
        var currentScreenOrientation = -2

        /**
         * Debug builds can always debug WebViews; other builds can only when the user's UAC groups
         * include the listed group id or a group named Developers in any letter case. No groups
         * means false.
         */
        fun canWebViewDebugging(): Boolean {
            var canWebViewDebugging = SlitteApp.isDebug
            val uacGroups = SlitteApp.UACGroups
            if (uacGroups != null && uacGroups.size > 0) {
                for (uacGroup in uacGroups) {
                    if (uacGroup.groupID == 22847 || uacGroup.groupName.equals("Developers", true)) {
                        canWebViewDebugging = true
                        break
                    }
                }
            }
            return canWebViewDebugging
        }

        /**
         * True when the build type, lowercased, contains either of the two markers; isDevelopment
         * below checks only "debug".
         */
        @get:JvmName("isDebugValue")
        val isDebug: Boolean
            get() {
                val hockeyApp = BuildConfig.BUILD_TYPE.toLowerCase(Locale.ROOT).contains("hockeyapp")
                val debug = BuildConfig.BUILD_TYPE.toLowerCase(Locale.ROOT).contains("debug")
                return hockeyApp || debug
            }

        val isDevelopment: Boolean
            get() {
                val debug = BuildConfig.BUILD_TYPE.toLowerCase(Locale.ROOT).contains("debug")
                return debug
            }

        /**
         * True only when the installer package name contains one of the two store installer ids;
         * sideloaded installs, unknown installers and lookup failures give false.
         */
        val isInstalledFromStore: Boolean
            get() {
                var installer: String? = null
                try {
                    installer = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return if (installer != null && (installer.contains("com.android.vending") || installer.contains("com.amazon.venezia"))) {
                    true
                } else false

            }

        val isGoogleApiClientConnected: Boolean
            get() = googleApiClient?.isConnected ?: false

        var isReloadOnForeGround: Boolean = false
        var isDeleteBeaconNoti: Boolean = false
        var isShownBeaconNoti: Boolean = false
            private set

        /**
         * Backed by m_appFromBackground; every assignment is also persisted to preferences, so the
         * stored value always matches the last assignment in this process.
         */
        var isAppFromBackground: Boolean
            get() = m_appFromBackground
            set(_value) {
                m_appFromBackground = _value
                Preferences.setPreference(appContext, "PREF_APP_APP_FROM_BACKGROUND", _value)
            }

        /**
         * Looks up isHighTextContrastEnabled by name among AccessibilityManager's public methods
         * and returns the first match's result when it is a Boolean true. A missing method, or an
         * IllegalAccessException or InvocationTargetException, gives false; other exceptions are
         * not caught.
         */
        val isHighTextContrastEnabled: Boolean
            get() {
                val am = appContext!!.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

                // Check if a reflective function exists on the device and use it
                try {
                    for (method in am.javaClass.methods) {
                        if ("isHighTextContrastEnabled" == method.name) {
                            val result = method.invoke(am)
                            return result is Boolean && result
                        }
                    }
                } catch (e: IllegalAccessException) {
                    // Ignore, instead of crashing the app
                } catch (e: InvocationTargetException) {
                }
                return false
            }

        @get:JvmName("isWebViewWithKnownCachingIssuesValue")
        val isWebViewWithKnownCachingIssues: Boolean
            get() {
                // Compares against webviewVersion, the Chrome version name with its dots removed,
                // so each listed constant must be written in that dot-free numeric form.
                val version = SlitteApp.webviewVersion

                return when (version) {
                    750377067L -> true
                    750377089L -> true
                    7503770101L -> true
                    else -> false
                }
            }

        /**
         * Read from the isTablet boolean resource, so the answer follows the resource qualifiers
         * of the current configuration; with no appContext it is false.
         */
        val isTablet: Boolean
            get() {
                if (SlitteApp.appContext != null) {
                    SlitteApp.appContext!!.resources?.let {
                        return it.getBoolean(R.bool.isTablet)
                    }
                }

                return false
            }

        fun isSplashscreenGetSlitteData(): Boolean {
            return m_bIsSplashScreenGetSlitteData
        }

        fun setIsSplashscreenGetSlitteData(_value: Boolean) {
            m_bIsSplashScreenGetSlitteData = _value
        }

        /**
         * Reads straight from the login session each time; the !! calls throw when LoginManager
         * has no instance or no tobitSession.
         */
        val UACGroups: ArrayList<UACGroup>?
            get() = LoginManager.getInstance()!!.tobitSession!!.uacGroups

        var googleApiClient: GoogleApiClient? = null
            private set

        var beaconManager: NewBeaconManager? = null
            private set

        /**
         * Set in onCreate and read by nearly every member below; both accessors are renamed for
         * Java so that getAppContext and setAppContext above can exist.
         */
        @get:JvmName("appContextValue") @set:JvmName("appContextValue")
        var appContext: Context? = null

        var setupKey: String? = null
        private var m_bIsSplashScreenGetSlitteData = false

        @get:JvmName("isPlayStreamValue")
        var isPlayStream: Boolean = false

        /**
         * True from onCreate until the first ON_START; onAppForegrounded and
         * checkGooglePlayAvailability read it to treat startup differently.
         */
        internal var m_isAppStart = false

        /**
         * Per-tapp callback strings keyed by tapp id; several callbacks for one tapp are joined
         * with ';'. Created on first add.
         */
        private var m_urlTappsCallbacks: SparseArray<String>? = null

        /**
         * Guarded by the synchronized accessors above; -1 until a tapp is set.
         */
        @Volatile
        private var currentTappId = -1
        /**
         * Per-tapp query strings keyed by tapp id, stored without a leading '?' or '&' and joined
         * with '&'. Created on first add.
         */
        private var m_urlTappsParams: SparseArray<String>? = null
        private var m_appFromBackground: Boolean = false
        private var m_sDeviceLanguage: String? = null
        private var isChaynsAppCache: Boolean? = null
        private var defaultServerSiteId: String? = null
        private var webviewVersionCode: Long = 0

        lateinit var LIST_DEBUG_EXTRA_RAM: ArrayList<ByteArray>

        /**
         * In-memory map from site id to server URLs; setDavidServers replaces it and persists it,
         * and getDefaultDavidServerUrls falls back to the persisted copy while it is empty.
         */
        var serversMap: Map<String, String> = HashMap()
        var DAVID_SERVERS_LIST = "DAVID_SERVERS_LIST"
        var DAVID_SERVERS = "DAVID_SERVERS"
        fun setDavidServers(_serversMap: Map<String, String>) {
            serversMap = _serversMap
            saveDavidServersPref()
        }

        /**
         * Looks up the server URLs for a site id, using the in-memory map or, when that is empty,
         * the copy in shared preferences. Example: with an empty map in memory and a stored map
         * containing "A" → "url", passing "A" returns "url". A null id, a missing map or a missing
         * key returns null and logs a warning with the map size.
         */
        fun getDefaultDavidServerUrls(_defaultServerSiteId: String?): String? {
            var defaultDavidServerUrls: String? = null
            val serverMap: Map<String, String>? = if (serversMap.size < 1) davidServersPref else serversMap
            if (_defaultServerSiteId != null && serverMap != null && serverMap.isNotEmpty() && serverMap.containsKey(_defaultServerSiteId)) {
                defaultDavidServerUrls = serverMap[_defaultServerSiteId]
            }

            if (defaultDavidServerUrls == null) {
                val logData = LogData().add("siteId", _defaultServerSiteId)
                if (serverMap == null) {
                    logData.add("serverList", "null")
                } else {
                    logData.add("serverListSize", serverMap.size).add("containsSiteId", serverMap.containsKey(_defaultServerSiteId))
                }
                Log.w(TAG, "getDefaultDavidServerUrls is null", logData)
            }

            return defaultDavidServerUrls
        }

        /**
         * Stores the whole map as JSON in its own preferences file under DAVID_SERVERS_LIST;
         * apply() writes asynchronously, so an immediate read in another process may still see the
         * old value.
         */
        private fun saveDavidServersPref() {
            val gson = Gson()
            val json = gson.toJson(serversMap)
            appContext!!.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE).edit().putString(DAVID_SERVERS_LIST, json).apply()
        }

        /**
         * Reads the JSON saved by saveDavidServersPref; when nothing is stored, Gson returns null
         * for the null string. The closure supplies the generic Map<String, String> type that Gson
         * needs.
         */
        @get:JvmName("davidServersPrefValue")
        val davidServersPref: Map<String, String>?
            get() {
                val gson = Gson()
                val sharedPreferences: SharedPreferences? = appContext?.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
                val json: String? = sharedPreferences?.getString(DAVID_SERVERS_LIST, null)
                val mapType = SlitteAppCompanionGetDavidServersPrefTypeClosure().type
                return gson.fromJson(json, mapType)
            }

        /**
         * Forces the app resources to the first system locale's language; country and script are
         * dropped, so a system locale of de-AT becomes plain de. Does nothing without appContext
         * or resources.
         */
        fun updateAppLanguage() {
            val cxt = appContext
            if (cxt != null) {
                val res = cxt.resources
                if (res != null) {
                    val conf = res.configuration
                    // Resources.getSystem() reflects the device setting, not the app's own
                    // possibly overridden configuration; the !! throws if the locale list is
                    // empty.
                    val language = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!
                        .language
                    val locale: Locale?
                    locale = Locale(language)
                    val dm = res.displayMetrics
                    conf.setLocale(locale)
                    res.updateConfiguration(conf, dm)
                }
            }
        }

        /**
         * Non-debug builds return the fixed literal; debug builds read the app_center_app_secret
         * string resource and need appContext.
         */
        val appCenterAppSecret: String
            get() {
                return if (!SlitteApp.isDebug) {
                    "YOUR_APP_CENTER_APP_SECRET"
                } else appContext!!.getString(R.string.app_center_app_secret)
            }

        val userAgent: String
            get() = SlitteApp.getUserAgent(isChaynsApp())

        /**
         * Empty string when appContext is not yet set.
         */
        val appName: String
            get() {
                var appName = ""
                if (appContext != null) {
                    val name = appContext!!.getString(R.string.app_name)
                    if (name != null) {
                        appName = name
                    }
                }

                return appName
            }

        /**
         * Cached on the first call, so later changes to the default locale are not reflected in
         * this process.
         */
        fun getDeviceLanguage(): String? {
            Log.v(TAG, "getDeviceLanguage")

            if (m_sDeviceLanguage == null) {
                val locale = Locale.getDefault()
                m_sDeviceLanguage = locale.displayLanguage
            }

            return m_sDeviceLanguage
        }

        /**
         * Prefixes the capitalized manufacturer unless the model already starts with it; the check
         * is case-sensitive. Example: manufacturer "samsung", model "SM-X1" → "Samsung SM-X1".
         */
        val deviceName: String?
            get() {
                val strManufacturer = Build.MANUFACTURER
                val strModel = Build.MODEL
                return if (strModel.startsWith(strManufacturer)) {
                    capitalize(strModel)
                } else capitalize(strManufacturer) + " " + strModel

            }

        /**
         * Maps the installer package to a short source label: no installer gives "cloud", the Play
         * Store installer gives null, the second store gives its literal label, and any other
         * installer name is returned unchanged.
         */
        fun getInstallerSource(): String? {
            var installationSource: String? = null
            try {
                if (SlitteApp.appContext?.packageName != null) {
                    installationSource = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (installationSource == null) {
                installationSource = "cloud"
            } else if (installationSource.contains("com.android.vending")) {
                installationSource = null
            } else if (installationSource.contains("com.amazon.venezia")) {
                installationSource = "amazon"
            }
            return installationSource
        }

        /**
         * Uppercases the first letter at the start of the string and after each whitespace.
         * Non-letters in between keep the flag set, so "pixel 4a" becomes "Pixel 4A". Empty or
         * null input is returned unchanged.
         */
        private fun capitalize(value: String?): String? {
            if (TextUtils.isEmpty(value)) {
                return value
            }
            val arr = value!!.toCharArray()
            var capitalizeNext = true
            val phrase = StringBuilder()
            for (c in arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                phrase.append(c)
            }
            return phrase.toString()
        }

        /**
         * Joins the two site id string resources with '-'; with no appContext the template
         * produces "null-null".
         */
        @get:JvmName("siteIDValue")
        val siteID: String
            get() = "${appContext?.getString(R.string.site_id1)}-${appContext?.getString(R.string.site_id2)}"

        @get:JvmName("defaultServerValue")
        val defaultServer: String get() = getDefaultServer()

        /**
         * Resolution order: the PREF_LAST_DAVID3_SERVER preference, then the in-memory
         * defaultServerSiteId, then an empty string, so the result is never null.
         */
        fun getDefaultServer(): String {
            var serverID = Preferences.getPreference(appContext, "PREF_LAST_DAVID3_SERVER", null)
            if (serverID == null) {
                serverID = defaultServerSiteId
                if (serverID == null) {
                    serverID = ""
                }
            }
            return serverID
        }

        /**
         * Updates the in-memory fallback and the preference together; passing null writes null to
         * the preference.
         */
        fun setDefaultServer(server: String?) {
            defaultServerSiteId = server
            Preferences.setPreference(appContext, "PREF_LAST_DAVID3_SERVER", server)
        }

        var maxNumberOfItems: Int = 0
            private set

        /**
         * Builds the overflow list for the bottom navigation. It rebuilds the bottom tabs first,
         * which also recomputes maxNumberOfItems. When there are more than five tabs and more than
         * fit, it adds the profile tab followed by every tab from index maxNumberOfItems-1 on.
         * Example: 8 tabs and room for 5 → profile tab plus tabs 4 to 7.
         */
        fun myChaynsMoreViewTapps(): ArrayList<Tab> {
            val context = appContext
            extraTabsList = ArrayList()
            val generalGroupTappId = context!!.resources.getInteger(R.integer.general_group_tappid)
            val myChaynsTapps = getMyChaynsBottomNavigationTapps(generalGroupTappId)

            // With five or fewer tabs the list stays empty.
            if (myChaynsTapps != null && myChaynsTapps.size > 5) {
                var maxNumberOfItems = SlitteApp.maxNumberOfItems
                var isNeed = false
                // One slot is taken from the visible count, presumably for a more button, which is
                // why the overflow starts one index earlier.
                if (myChaynsTapps.size > SlitteApp.maxNumberOfItems) {
                    isNeed = true
                    maxNumberOfItems = SlitteApp.maxNumberOfItems - 1
                }

                // Tapp id -2 is the same id getMyChaynsBottomNavigationTapps uses to fetch the
                // profile tab.
                val profileTab = TabManager.getINSTANCE()?.getTapp(-2)
                profileTab?.run { extraTabsList?.add(this) }

                if (isNeed) {
                    // The x >= 0 guard covers maxNumberOfItems of 0, when x starts at -1.
                    var x = maxNumberOfItems
                    val count = myChaynsTapps.size
                    while (x < count) {
                        if (x >= 0) {
                            extraTabsList?.add(myChaynsTapps[x])
                        }
                        x++
                    }
                }
            }

            return extraTabsList as ArrayList<Tab>
        }

        /**
         * Height of the whole display from system resources, not of this app's window.
         */
        @get:JvmName("screenHeightValue")
        val screenHeight: Int
            get() {
                val res = Resources.getSystem()
                val metrics = res.displayMetrics

                return metrics.heightPixels
            }

        /**
         * -1 when Huawei mobile services are unavailable or when querying the version throws.
         */
        @get:JvmName("huaweiServicesVersionCodeValue")
        val huaweiServicesVersionCode: Int
            get() {
                try {
                    if (!HuaweiMessageService.isHuaweiServicesAvailable()) {
                        return -1
                    }
                    return HuaweiMessageService.getHuaweiServicesVersionCode()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "Failed getting HMS versioncode")
                }

                return -1
            }



        /**
         * Starts from the theme color in settings or, when none is set, from the color-scheme
         * integer resource mapped to a fixed hex color, with grey for unknown values. A
         * PREF_COLOR_TEST preference, when present, overrides both.
         */
        @get:JvmName("defaultColorSchemeColorValue")
        val defaultColorSchemeColor: Int
            get() {
                val settingsManager = SettingsManager.getINSTANCE(appContext)

                var color: String? = settingsManager.themeColor
                if (color == null) {
                    when (appContext!!.resources.getInteger(R.integer.colorsheme)) {
                        4 -> color = "#0055A4"
                        5 -> color = "#37913C"
                        6 -> color = "#AC0000"
                        7 -> color = "#836849"
                        8 -> color = "#ff811a"
                        9 -> color = "#5E4883"
                        10 -> color = "#707FAF"
                        11 -> color = "#009EE0"
                        else -> color = "#6E6E6E"
                    }

                }

                // Color.parseColor throws IllegalArgumentException if the settings theme color is
                // not a valid color string.
                return Preferences.getPreference(appContext, "PREF_COLOR_TEST", Color.parseColor(color))
            }

        val chaynsAppStatusbarColor: Int
            get() {
                try {
                    // check Android Version Android 8
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8 and above get fully transparent white via the float
                        // Color.argb, an overload that only exists from API 26. Older versions use
                        // the color resource, which is also the fallback after an exception.
                        val alpha = 0f // 1.0 fully visible, 0.0 full transparent
                        val red = 1f // same as: float red = 255 / 255f = 1f
                        val green = 1f // same as: float green = 255 / 255f = 1f
                        val blue = 1f // same as: float blue = 255 / 255f = 1f
                        Color.argb(alpha, red, green, blue)
                    } else ContextCompat.getColor(appContext!!, R.color.chayn_app_statusbar_color)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return appContext?.let {
                    ContextCompat.getColor(it, R.color.chayn_app_statusbar_color)
                }?: Color.TRANSPARENT
            }

        /**
         * Reads the framework's status_bar_height dimension; 0 when the resource id is not found.
         * Requires appContext.
         */
        @get:JvmName("statusBarHeightValue")
        val statusBarHeight: Int
                get() {
                var result = 0
                val resourceId = appContext!!.resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    result = appContext!!.resources.getDimensionPixelSize(resourceId)
                }
                return result
            }

        /**
         * Returns the framework navigation_bar_height in pixels, but only when hasNavigationBar
         * finds a visible bar; otherwise 0, even though the resource exists on most devices.
         */
        @get:JvmName("navigationBarHeightValue")
        val navigationBarHeight: Int
            get() {
                val resources = appContext?.resources
                var result = if (appContext != null && resources != null) resources.getIdentifier("navigation_bar_height", "dimen", "android") else 0
                if (result > 0 && hasNavigationBar(appContext)) {
                    if (appContext?.resources != null) {
                        result = appContext!!.resources.getDimensionPixelSize(result)
                    }
                } else {
                    return 0
                }
                return result
            }

        val webviewVersion: Long
            get() = try {
                val packageInfo = appContext!!.packageManager.getPackageInfo("com.android.chrome", 0)
                var versionName = packageInfo.versionName
                versionName = versionName.replace(".", "")
                versionName = versionName.trim { it <= ' ' }
                webviewVersionCode = versionName.toLong()
                webviewVersionCode
            } catch (e: Exception) {
                webviewVersionCode = 0L
                webviewVersionCode
            }

        @get:JvmName("isChaynsAppValue")
        val isChaynsApp: Boolean get() = isChaynsApp()

        /**
         * Computed once and cached: true when the locationid integer resource equals the fixed id.
         * A call before appContext is set caches false for the rest of the process.
         */
        fun isChaynsApp(): Boolean {
            if (isChaynsAppCache != null) {
                return isChaynsAppCache == true
            }

            val resources = appContext?.resources
            isChaynsAppCache = (appContext != null && resources != null) && resources.getInteger(R.integer.locationid) == 378

            return isChaynsAppCache == true
        }

        /**
         * True only on devices whose identifier matches one of the listed ids, ignoring case;
         * empty entries never match.
         */
        val isProductDevice: Boolean
            get() = isKnownDeviceId("f1b125f1ff77ad0c", "53386b9c435c8339", "", "fcd53a4eac697e16", "3e60a972c6b1f52a")

        /**
         * Checks if there is a bluetooth available on the device. If true, return from getDefaultAdapter the enabled state from bluetooth.
         *
         * @return true if bluetooth adapter is enabled, false if not
         */
        val isBluetoothOn: Boolean
            get() {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // Requires the Bluetooth LE feature, so a device with only classic Bluetooth
                // reports false even with the adapter on.
                return if (appContext != null && adapter != null && appContext!!.packageManager != null && appContext!!.packageManager
                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    adapter.isEnabled
                } else false
            }

        /**
         * Returns null unless setupKey has exactly six characters. Each character becomes its hex
         * code, which is two digits for characters from 0x10 to 0xFF, so six such characters fill
         * the last 12-digit group. Example: "AB12cd" → prefix + "414231326364".
         */
        fun bleServiceUuid(): String? {
            var serviceUUID: String? = null
            if (setupKey != null) {
                if (setupKey!!.length == 6) {
                    serviceUUID = SERVICE_UUID + toAscii(setupKey)
                }
            }
            return serviceUUID
        }

        /**
         * Only writer of isShownBeaconNoti, whose setter is private.
         */
        fun setShowBeaconNoti(_value: Boolean) {
            isShownBeaconNoti = _value
        }

        /**
         * Returns the ';'-joined callbacks for the tapp, or null when none were added.
         */
        fun getTappCallbacks(tappId: Int): String? {
            if (m_urlTappsCallbacks != null) {
                return m_urlTappsCallbacks!!.get(tappId)
            }

            return null
        }

        fun removeTappCallbacks(tappId: Int) {
            if (m_urlTappsCallbacks != null) {
                m_urlTappsCallbacks!!.delete(tappId)
            }
        }

        /**
         * A second callback for the same tapp is appended after ';' rather than replacing the
         * first; duplicates are not filtered.
         */
        fun addTappCallback(tappId: Int, callback: String) {
            if (m_urlTappsCallbacks == null) {
                m_urlTappsCallbacks = SparseArray()
            }

            val callbackString = m_urlTappsCallbacks?.get(tappId)
            if (callbackString == null) {
                m_urlTappsCallbacks?.put(tappId, callback)
            } else {
                m_urlTappsCallbacks?.put(tappId, "$callbackString;$callback")
            }
        }

        /**
         * Returns the '&'-joined params for the tapp, or null when none were added.
         */
        fun getTappURLParam(_tappID: Int): String? {
            return if (m_urlTappsParams != null) m_urlTappsParams!!.get(_tappID) else null
        }

        fun removeTappURLParam(_tappID: Int) {
            if (m_urlTappsParams != null) {
                m_urlTappsParams!!.delete(_tappID)
            }
        }

        /**
         * Adds a query fragment for a tapp unless its text, ignoring '?' and '&', is already
         * contained in the stored params. Example: with "a=1&b=2" stored, "?b=2" is skipped and
         * "c=3" gives "a=1&b=2&c=3".
         */
        fun addTappURLParam(_tappID: Int, _param: String?) {
            val existingParam = getTappURLParam(_tappID)
            if (existingParam != null) {
                // This is a substring check, so a new "a=1" is skipped when "a=10" is already
                // stored.
                val compareStringExisting = existingParam.replace("?", "").replace("&", "")
                val compareStringNew = _param?.replace("?", "")?.replace("&", "")
                if (compareStringNew != null && compareStringExisting.contains(compareStringNew)) {
                    return
                }
            }

            if (m_urlTappsParams == null) {
                m_urlTappsParams = SparseArray()
            }

            // Strips one leading '?', then one leading '&', so "?&x=1" is stored as "x=1".
            var param = _param
            if (param?.length ?: 0 > 0) {
                if (param != null && param.startsWith("?")) {
                    param = param.substring(1)
                }

                if (param != null && param.startsWith("&")) {
                    param = param.substring(1)
                }
            }

            val uriParamsString = m_urlTappsParams?.get(_tappID)
            if (uriParamsString == null) {
                m_urlTappsParams?.put(_tappID, param)
            } else {
                m_urlTappsParams?.put(_tappID, "$uriParamsString&$param")
            }
        }

        /**
         * The activity's rotation is only touched when the value is -2 and an activity is given;
         * the field is updated in every case.
         */
        fun setCurrentScreenOrientation(activity: Activity?, orientation: Int) {
            if (activity != null && orientation == -2) {
                setActivityRotation(activity)
            }
            currentScreenOrientation = orientation
        }

        /**
         * Compares the current device identifier with each given id, ignoring case. A null or
         * empty current identifier, or no ids at all, gives false.
         */
        private fun isKnownDeviceId(vararg knownIds: String?): Boolean {
            if (knownIds.isEmpty()) {
                return false
            }
            val currentDeviceId = DeviceIdentifier.getDeviceIdentifier(appContext)
            if (currentDeviceId != null && currentDeviceId.isNotEmpty()) {
                for (id in knownIds) {
                    if (id != null && id.isNotEmpty() && currentDeviceId.equals(id, true)) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * Reverse of the mapping in defaultColorSchemeColor: alpha is masked off before comparing.
         * Example: 0xFF0055A4 → "#0055A4" → 4. Unknown colors, including the grey default, give 1.
         */
        fun getColorSchemeID(color: Int): Int {
            val rgb = String.format("#%06X", 0xFFFFFF and color)

            if (rgb.equals("#0055A4", true)) {
                return 4
            } else if (rgb.equals("#37913C", true)) {
                return 5
            } else if (rgb.equals("#AC0000", true)) {
                return 6
            } else if (rgb.equals("#836849", true)) {
                return 7
            } else if (rgb.equals("#ff811a", true)) {
                return 8
            } else if (rgb.equals("#5E4883", true)) {
                return 9
            } else if (rgb.equals("#707FAF", true)) {
                return 10
            } else if (rgb.equals("#009EE0", true)) {
                return 11
            }
            return 1
        }

        /**
         * Blocks the calling thread; an interrupt is only printed, and because Thread.sleep clears
         * the interrupt status when it throws, callers do not see it.
         */
        fun sleep(sleepTimeMs: Int) {
            try {
                Thread.sleep(sleepTimeMs.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }

        /**
         * Appends each character's code as unpadded hex; a null string throws at the !!.
         */
        private fun toAscii(str: String?): String {
            val output = StringBuilder()
            for (c in str!!.toCharArray()) {
                output.append(Integer.toHexString(c.toInt()))
            }
            return output.toString()
        }

        /**
         * Builds the bottom navigation tapps of the chayns app and updates the width values used for the more tabs.
         *
         * @param defaultGroupId not used
         * @return returns the bottom navigation Tapps of MyChayns
         */
        fun getMyChaynsBottomNavigationTapps(defaultGroupId: Int?): ArrayList<Tab>? {
            // A new list replaces chaynsBottomTabs on every call, so earlier references to the old
            // list are no longer updated.
            chaynsBottomTabs = ArrayList()
            val context = appContext

            // Order of the result: the 393112 tapp first, then the inbox tab if enabled, the two
            // live tapps, the profile and 250359 tapps (order set by the inbox preference), nearby
            // sites, and settings last. Missing tapps are skipped.
            val chaynsTab: Tab? = TabManager.getINSTANCE().getTapp(393112)
            if (chaynsTab != null) {
                chaynsBottomTabs?.add(0, chaynsTab)
            }

            // The inbox tab exists only in this list and is not fetched from TabManager; its id
            // comes from the david3_tappid resource.
            if (Preferences.getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                val david3 = Tab()
                david3.tappID = appContext!!.resources.getInteger(R.integer.david3_tappid)
                david3.text = context!!.getString(R.string.smartclient_inbox)
                david3.icon = "ts-david3"
                david3.iconStyle = 1
                chaynsBottomTabs?.add(david3)
            }

            val chaynsLiveDConnectTab = TabManager.getINSTANCE().getTapp(251441)
            if (chaynsLiveDConnectTab != null) {
                chaynsBottomTabs?.add(chaynsLiveDConnectTab)
            }

            val chaynsLiveCoDroid = TabManager.getINSTANCE().getTapp(250357)
            if (chaynsLiveCoDroid != null) {
                chaynsBottomTabs?.add(chaynsLiveCoDroid)
            }

            var additionalTab: Tab? = null
            val tapp250359: Tab? = TabManager.getINSTANCE().getTapp(250359)
            if (tapp250359 != null) {
                additionalTab = tapp250359
            }

            val profile = Tab()
            profile.tappID = -600
            profile.icon = "ts-chayns"
            val tabProfile: Tab? = TabManager.getINSTANCE().getTapp(-2)
            if (tabProfile != null)
                profile.tappID = tabProfile.tappID

            // With the inbox enabled the profile tab comes before the 250359 tapp; without it the
            // order is reversed.
            if (Preferences.getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                if (tabProfile != null) {
                    chaynsBottomTabs?.add(tabProfile)
                }

                if (additionalTab != null) {
                    chaynsBottomTabs?.add(additionalTab)
                }
            } else {
                if (additionalTab != null) {
                    chaynsBottomTabs?.add(additionalTab)
                }

                if (tabProfile != null) {
                    chaynsBottomTabs?.add(tabProfile)
                }
            }

            val chaynsLiveNearbySites = TabManager.getINSTANCE().getTapp(394940)
            if (chaynsLiveNearbySites != null) {
                chaynsLiveNearbySites.text = context!!.getString(R.string.moretabs_near_sites)
                chaynsLiveNearbySites.icon = "fa-map-marker-alt"
                chaynsLiveNearbySites.iconStyle = 0
                chaynsBottomTabs?.add(chaynsLiveNearbySites)
            }


            // The settings tab is always appended, so the list has at least one entry.
            val settings = Tab()
            settings.tappID = -600
            settings.text = context?.getString(R.string.settings)
            settings.iconStyle = 0
            settings.icon = "fa-cog"
            chaynsBottomTabs?.add(settings)


            //region MoreTabs
            val size = Point()
            // Needs a live SlitteActivity instance; calling this before it exists throws at the
            // !!.
            val activity = SlitteActivity.getInstance()!!
            val mDisplay = activity.windowManager.defaultDisplay

            mDisplay.getSize(size)
            screenWidth = size.x
            // Each bottom item gets at least 70 dp. Example: width 1080 px at density 3 → minimum
            // 210 px, maxNumberOfItems 5, and with 6 tabs restSpace is 1080 − 1260 = −180.
            minItemWidth = (70 * Resources.getSystem().displayMetrics.density).toInt()

            // Space left after giving every tab its minimum width; it goes negative when the tabs
            // do not fit.
            restSpace = screenWidth - minItemWidth * chaynsBottomTabs?.size!!

            // Integer division rounds down, so a partly fitting item is not counted.
            maxNumberOfItems = (screenWidth.toFloat() / minItemWidth.toFloat()).toInt()

            return chaynsBottomTabs
            //endregion
        }

        /**
         * Width of the activity's default display from the last getMyChaynsBottomNavigationTapps
         * call; 0 before that.
         */
        private var screenWidth: Int = 0

        private var minItemWidth: Int = 0
        internal var restSpace: Int = 0

        /**
         * Replaced by myChaynsMoreViewTapps on every call; setExtraTabsList can also replace it
         * directly.
         */
        @set:JvmName("extraTabsListValue")
        var extraTabsList: ArrayList<Tab>? = null

        @set:JvmName("chaynsBottomTabsValue")
        var chaynsBottomTabs: ArrayList<Tab>? = null

        /**
         * Width of the whole display from system resources, independent of the value cached in
         * screenWidth.
         */
        fun getScreenWidth(): Int {
            return Resources.getSystem().displayMetrics.widthPixels
        }

        /**
         * Treats a navigation bar as present when the real display height exceeds the usable
         * height by more than the status bar height. Example: real 2400, usable 2280, status bar
         * 72 → 120 > 72 → true. The context must not be null.
         */
        fun hasNavigationBar(context: Context?): Boolean {
            val statusBarHeightPx = statusBarHeight

            val realSize = Point()
            val size = Point()

            val display = (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            // get display size without decoration such as navigation bar.
            display.getSize(size)
            display.getRealSize(realSize)
            val screenHeight = size.y
            return realSize.y - screenHeight > statusBarHeightPx
        }

        /**
         * Builds "mychayns/" or "chayns/" plus the version code, location id and siteID, for
         * example "chayns/<version> (App; <location>; <site>)". Unlike isDebug, the build-type
         * check here is case-sensitive.
         */
        fun getUserAgent(isChaynsApp: Boolean): String {
            var userAgent = if (isChaynsApp) "mychayns/" else "chayns/"
            userAgent += StaticMethods.getVersionCode(appContext).toString()
            userAgent += " (App; " + appContext!!.resources.getInteger(R.integer.locationid) + "; " + siteID + ")"
            if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug")) {
                userAgent += " internal"
            }

            return userAgent
        }

        /**
         * Uses a fixed build number in both the product token and the Build field, plus device
         * name and Android release; " internal" is appended only when requested and the build type
         * matches.
         */
        fun getDavid3UserAgent(withInternal: Boolean): String {
            val versionCode = 1073
            var userAgent = "david3smartclient/$versionCode"
            userAgent += " (App; " + SlitteApp.deviceName + "; Android " + Build.VERSION.RELEASE + "; Build " + versionCode + ")"
            if (withInternal && (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug"))) {
                userAgent += " internal"
            }

            return userAgent
        }

        /**
         * Draws a Font Awesome icon into a square bitmap sized by bottom_navigation_icon_width. On
         * any exception it returns whatever was created so far: null, or a blank or partly drawn
         * bitmap.
         */
        fun faIconAsBitmap(_iconName: String, withShadow: Boolean, iconStyle: Iconify.FAIconStyle): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val iconSize = appContext!!.resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_width)
                bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap!!)

                val icon = FAIconManager.getInstance(appContext).getFAIcon(_iconName)
                // -1 is opaque white as an ARGB int and is kept in the isChaynsApp() variant and
                // in light mode with high text contrast.
                var bitmapColor = -1
                if (!isChaynsApp()) {
                    val preferredColorMode = SettingsManager.getINSTANCE(appContext).themeMode
                    // PREF_DARK_MODE_TEST, when present, overrides the theme mode from settings.
                    val darkModeUI = if (Preferences.exists(appContext, "PREF_DARK_MODE_TEST"))
                        if (Preferences.getPreference(
                                appContext,
                                "PREF_DARK_MODE_TEST",
                                false))
                            ColorManager.MODE.DARK
                        else
                            ColorManager.MODE.LIGHT
                    else
                        preferredColorMode

                    // Dark mode uses black under high text contrast and the body text color
                    // otherwise; light mode uses body text only without high contrast.
                    if (darkModeUI == ColorManager.MODE.DARK) {
                        bitmapColor = if (SlitteApp.isHighTextContrastEnabled) Color.BLACK else ColorManager.getINSTANCE().bodyText
                    } else if (!isHighTextContrastEnabled) {
                        bitmapColor = ColorManager.getINSTANCE().bodyText
                    }
                }

                val icnDraw = FAIconManager.getInstance(appContext).getIconDrawable(
                        appContext,
                        icon,
                        iconStyle,
                        appContext!!.resources.getDimension(R.dimen.bottom_navigation_icon_width).toInt(),
                        appContext!!.resources.getDimension(R.dimen.bottom_navigation_icon_height).toInt(),
                        bitmapColor, withShadow, 0)
                icnDraw.draw(canvas)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return bitmap
        }

        /**
         * Live Play services check; the warning is logged only while m_isAppStart is set, that is
         * during startup.
         */
        fun checkGooglePlayAvailability(): Boolean {
            var isInstalled = false
            isInstalled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SlitteApp.appContext!!) == ConnectionResult.SUCCESS
            if (!isInstalled && m_isAppStart) {
                Log.w(TAG, "Missing Google Play Services")
            }
            return isInstalled
        }

        /**
         * Opens the URL in a custom tab styled with the toolbar color and a back-arrow close icon,
         * pinned to defaultBrowser when one is found. Missing context, URL or appContext only logs
         * an error, and launch failures are caught and logged.
         */
        fun openCustomTabIntent(context: Context?, addBundle: Boolean, url: String?) {
            if (context == null || TextUtils.isEmpty(url) || appContext == null) {
                Log.e(TAG, "openCustomTabIntent - missing params")
                return
            }
            val logData = LogData().add("url", url).add("addBundle", addBundle)
            try {
                val builder = CustomTabsIntent.Builder(null)
                builder.setToolbarColor(ColorManager.getINSTANCE().toolbar)
                val closeIcn = BitmapFactory.decodeResource(context.resources, R.drawable.ic_arrow_back)
                builder.setCloseButtonIcon(closeIcn)
                builder.setShowTitle(true)
                builder.addDefaultShareMenuItem()
                builder.enableUrlBarHiding()
                val customTabsIntent = builder.build()
                // Passes the web token as an Authorization header through the browser headers
                // extra, only when asked and when a token exists.
                if (addBundle) {
                    val b = Bundle()
                    if (LoginManager.getInstance()!!.webToken != null) {
                        b.putString("Authorization", "Bearer ${LoginManager.getInstance()!!.webToken}")
                        customTabsIntent.intent.putExtra("com.android.browser.headers", b)
                    }
                }
                // A null package leaves the choice of activity to the system's intent resolution.
                val browser = defaultBrowser
                if (browser != null) {
                    customTabsIntent.intent.setPackage(browser)
                    customTabsIntent.launchUrl(context, Uri.parse(url))
                } else {
                    customTabsIntent.launchUrl(context, Uri.parse(url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed openCustomTabIntent", logData)
            }
        }

        /**
         * Only the isChaynsApp() variant, with PREF_ENABLE_SYSTEMCOLORMODE on (it defaults to on),
         * follows the system night mode; everything else returns false. A null context falls back
         * to appContext.
         */
        fun isDarkModeOn(context: Context?): Boolean {
            var context = context
            if (context == null) {
                context = appContext
            }
            if (context != null) {
                // While an IntercomThreadActivity is shown, its configuration is read in place of
                // the SlitteActivity's.
                if (context is SlitteActivity) {
                    val ita = IntercomThreadActivity.getInstance()
                    if (ita != null && ita.isShown()) {
                        context = ita
                    }
                }
                if (isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                    val isDark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                    return isDark
                }
            }
            return false
        }

        /**
         * Reads the system auto-rotate setting; a null activity or a missing setting gives false.
         */
        fun isDeviceRotationEnabled(activity: Activity?): Boolean {
            var isDeviceRotationSettingEnabled = false
            try {
                isDeviceRotationSettingEnabled = activity != null && Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
            } catch (ex: Settings.SettingNotFoundException) {
                // unknown
            }

            return isDeviceRotationSettingEnabled
        }

        /**
         * Returns an extra bottom offset in pixels only on Google Pixel models whose navigation
         * bar is under 40 dp high, which the code treats as a non-gesture bar. Example: a 63 px
         * bar at density 2.625 → 24 dp → 18 dp ≈ 47 px.
         */
        fun getNavigationBarOffset(activity: Activity): Int {
            val px = SlitteApp.navigationBarHeight
            val dps = (px.toFloat() / activity.resources.displayMetrics.density).toInt()
            val isGesture = dps >= 40

            // The manufacturer match is exact and case-sensitive; the model check ignores case.
            when (Build.MANUFACTURER) {
                "Google" -> if (Build.MODEL.contains("Pixel", true) && !isGesture) {
                    return (18 * activity.resources.displayMetrics.density).toInt()
                }
            }

            return 0
        }

        /**
         * Follows the sensor when auto-rotate is on, otherwise locks the current orientation.
         */
        fun setActivityRotation(activity: Activity?) {
            activity?.let {
                if (isDeviceRotationEnabled(it)) {
                    it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                }
            }
        }

        /**
         * Below Android 6 nothing happens; otherwise the change runs on the activity's UI thread
         * through the closure.
         */
        fun setStatusBarTextColor(activity: Activity?, isDark: Boolean) {
            activity?.let { act ->
                // check Android Version Android 6
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val decorView = act.window.decorView
                    act.runOnUiThread(SlitteAppCompanionSetStatusBarTextColorClosure(isDark, act, decorView))
                }
            }
        }

        /**
         * The isChaynsApp() variant uses the dark or light fragment background color; other
         * variants use the toolbar color from ColorManager.
         */
        fun setStatusBarColor(activity: Activity?, isDarkMode: Boolean) {
            activity?.let {
                val statusBarColor = ColorManager.getINSTANCE().toolbar

                SlitteApp.setStatusBarColor(activity, if (isChaynsApp()) {
                     if (isDarkMode) {
                         ContextCompat.getColor(activity, R.color.fragment_background_dark_mode)
                     } else ContextCompat.getColor(activity, R.color.fragment_background_light_mode)
                } else statusBarColor)
            }
        }

        /**
         * Always posts to the main looper, so the color changes after the current message
         * finishes. Below Android 6 the closure gets no color argument.
         */
        fun setStatusBarColor(activity: Activity?, color: Int) {
            activity?.let {
                // check Android Version Android 6
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Handler(Looper.getMainLooper()).post(SlitteAppCompanionSetStatusBarColorClosure(it))
                } else {
                    Handler(Looper.getMainLooper()).post(SlitteAppCompanionSetStatusBarColorClosure2(it, color))
                }
            }
        }

        /**
         * Android 8 and above only. This assigns the whole system UI flag set, so other flags set
         * earlier on the decor view are replaced; the light navigation flag is cleared only in the
         * isChaynsApp() variant with dark mode.
         */
        fun setNavigationBarColor(activity: Activity, isDark: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                var color1 = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_light_mode)
                if (isChaynsApp() && isDark) {
                    systemUiVisibility = 0
                    color1 = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_dark_mode)
                }

                activity.window.decorView.systemUiVisibility = systemUiVisibility
                activity.window.navigationBarColor = color1
            }
        }

        /**
         * Zeros the stored sync timestamps and the tab timestamp, so the next requests treat all
         * these resources as never loaded; onCreate runs it after a version or language change.
         */
        fun resetTimeStamps() {
            val context = appContext
            TabManager.getINSTANCE().timestamp = 0
            Preferences.setPreference(context, "background_picture_timestamp", 0)
            Preferences.setPreference(context, "PREF_ALBUMS_TIMESTAMP", 0)
            Preferences.setPreference(context, "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0)
            Preferences.setPreference(context, "app_background_timestamp", 0)
            Preferences.setPreference(context, "PREFERENCES_LAST_CHECKIN_TIMESTAMP", 0)
            Preferences.setPreference(context, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", 0)
            Preferences.setPreference(context, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", 0)
            Preferences.setPreference(context, "splashscreen_picture_timestamp", 0)
            Preferences.setPreference(context, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS", 0)
            Preferences.setPreference(context, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS", 0)
        }

        /**
         * Deletes the contents of a directory depth-first, counting each deleted file and emptied
         * subdirectory. The directory itself is kept. Example: a folder with one subfolder holding
         * two files returns 3.
         */
        private fun clearCacheFolder(dir: File): Int {
            var totalDeletedFiles = 0
            if (dir.isDirectory) {
                try {
                    // listFiles() returns null on an I/O error; iterating it then throws inside
                    // the try, and the error is logged and the count so far returned.
                    for (child in dir.listFiles()) {
                        if (child.isDirectory) {
                            totalDeletedFiles += clearCacheFolder(child)
                        }
                        if (child.delete()) {
                            totalDeletedFiles++
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, String.format("Failed to delete cache folder, error %s", e.message))
                }
            }
            return totalDeletedFiles
        }

        fun clearCache() {
            // Don't clear the cache if it's not on android 7 or above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return
            }
            // Context.getDataDir needs API 24, which is why the version guard above returns early.
            // The service worker folder and the app cache directory are each emptied but not
            // removed.
            try {
                val mServiceWorkerFolder = File(SlitteApp.appContext!!.dataDir.path + "/app_webview/Service Worker/")
                clearCacheFolder(mServiceWorkerFolder)
                val mWebViewCacheFolder = appContext!!.cacheDir
                clearCacheFolder(mWebViewCacheFolder)
            } catch (e: Exception) {
                Log.e(TAG, e, "Failed to clean the cache")
            }

        }

        fun createException() {
            Log.v(TAG, "createException")
            throw NullPointerException()
        }

        /**
         * Membership check that ignores the group's Active flag.
         */
        fun isInUACGroup(_uacGroupID: Int): Boolean {
            return isInUACGroup(_uacGroupID, false)
        }

        /**
         * Finds the first group with the id; with _checkActive the result is that group's Active
         * flag. No groups or no match gives false.
         */
        fun isInUACGroup(_uacGroupID: Int, _checkActive: Boolean): Boolean {
            var isInUacGroup = false

            val uacGroups = UACGroups
            if (uacGroups != null && uacGroups.size > 0) {
                for (uacGroup in uacGroups) {
                    if (uacGroup.groupID == _uacGroupID) {
                        isInUacGroup = if (_checkActive) uacGroup.isActive else true
                        break
                    }
                }
            }

            return isInUacGroup
        }

        /**
         * Name match ignoring case; active state is not checked.
         */
        fun isInUACGroup(_uacGroup: String): Boolean {
            var isInUacGroup = false

            val uacGroups = UACGroups
            if (uacGroups != null && uacGroups.size > 0) {
                for (uacGroup in uacGroups) {
                    if (uacGroup.groupName.equals(_uacGroup, true)) {
                        isInUacGroup = true
                        break
                    }
                }
            }

            return isInUacGroup
        }
    }
}
