package com.Renrivo.android.slitte

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.MediaScannerConnection
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.TextPaint
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.Gyroscope
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.ClientVersionChecker
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.manager.AirdentifyManager
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NFCManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.WebSocketManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.nlevellist.NLevelItem
import com.Renrivo.android.slitte.qrscanner.QrBubbleService
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.task.SelectTappTaskV2
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.utils.thread.TaskExecutor
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The main screen: the site's tapps in web views, the bottom bar, the chayns site overlay and the sliding QR scanner.
 */
class SlitteActivity : BaseFragmentActivity(), BaseFragmentActivity.IActivityResult, SensorEventListener,
        BaseNavigationManager.OnPageChanged, OnTappScrollInterface {

    /** internal screens a page can open (startInternalActivity) */
    enum class ACTIVITIES {
        SETTINGS,
        NOTIFICATION_SETTINGS,
        OPEN_SOURCE
    }

    var navigationManager: BaseNavigationManager? = null
    var locationColorMode: ColorManager.MODE? = null
    var chaynsSiteColorMode: ColorManager.MODE? = null
    private var siteViewColor: String? = null
    val chaynsSiteViewColor: String?
        get() = siteViewColor
    var chaynsSiteViewCreated = false
    val isChaynsSiteViewCreated: Boolean
        get() = chaynsSiteViewCreated
    val isChaynsSiteViewVisible: Boolean
        get() = navigationManager?.chaynsLocationFragment?.isVisible == true
    /**
     * True only when the current tapp id is the smart client's and the current fragment is a
     * NewURLFragment.
     */
    val isSmartClientVisible: Boolean
        get() = navigationManager?.currentFragment?.let { TabManager.getINSTANCE().currentTappId == smartClientTappId && it is NewURLFragment } == true
    var isSmartClientInBottomTab = false
    var wasChaynsSVCTokenExpired = false
    val wasSmartClientTokenExpired: Boolean
        get() = wasChaynsSVCTokenExpired
    var preventShowError = false
    var showLocationOutAnimation = true
    var externalUrl: String? = null
    var additionParam: String? = null
    var currentSiteId: String? = null
    var differentLocation = false
    var lastVisitedUrl: String? = null
    var centerIcon: ImageView? = null
    var rlChaynsContent: View? = null
    var rlTempBackground: View? = null
    var rlBottomNavigationViewContainer: RelativeLayout? = null
    var bottomNavigationView: BottomNavigationView? = null
    var customBottomNavigationView: CustomBottomNavigationView? = null
    var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    var animationStarted = false
    var initialCoverMotionX = 0f
    var initialCoverMotionY = 0f
    var isShowSlidingQRScanner = false
    /** the scanner is opened by the app shortcut: without the delay of the slide animation */
    var openScannerWithShortcut = false
    var currentQrCode: String? = null
    var bottomTabs: ArrayList<Tab>? = null
    var currentBottomTabs: ArrayList<Tab>? = null
    var lastTapps: ArrayList<Int> = ArrayList()
    val preLoadPagesStatus = HashMap<Int, Boolean>()
    val preLoadPageCheck: MutableSet<Int> = HashSet()
    var intentTabId: Int? = null
    var chaynsDeRedirectAction: Runnable? = null
    var pushUrl: String? = null
    var selectedTabPosition = 0
    var userMode = Globals.eUserModes.User
    var nListViewAdapter: NLevelAdapter? = null
    var alAllTabs = ArrayList<TabGroup>()
    var tabsListView: ListView? = null
    lateinit var inflater: LayoutInflater
    var chaynsCodesWebView: ChaynsCodesWebView? = null
    var scanBleCallback: Callback<Int>? = null
    var screenBlinkManager: ScreenBlinkManager? = null
        private set
    var activityPaused = false
        private set
    val lastSelectedTappId: Int
        get() = TabManager.getINSTANCE().currentTappId
    val smartClientTappId: Int
        get() = resources.getInteger(R.integer.david3_tappid)
    private var tappScrollY = 0
    var isLandscape = false
        private set
    /**
     * Height in dp: 1920 px at density 3 is 640 dp, which is not small.
     */
    val isScreenSmall: Boolean
        get() = resources.displayMetrics.heightPixels / resources.displayMetrics.density < 600
    var isAnimating = false
        private set
    var mQrServiceBounded = false
        private set
    var isChaynsWebViewCallback = false
        private set

    private var fakeHandle: View? = null
    private var fakeHandleContainer: LinearLayout? = null
    private var snackbarView: View? = null
    private var errorHeader: TextView? = null
    private var offlineHeader: View? = null
    private var ivTempIconCenter: ImageView? = null
    private var ivTempIconBottom: ImageView? = null
    private var moreBottomTabs: MoreBottomTabs? = null
    private var bleManager: BleManager? = null
    private var bleServerCallback: Callback<Any>? = null
    private var outstandingTappSelectEvent: OnSelectTapEvent? = null
    private var lastIntercomBundle: Bundle? = null
    private var fbPermissions: ArrayList<String>? = null
    private var qrScannerCallbackRegistered = false
    private var qrScannerBounceInterval = 0L
    private var filePathCallback: ValueCallback<*>? = null
    private var pageChangeCallback: Callback<PageChangeListenerCall.PageChangeListenerResponse>? = null
    private var orientationCallback: Callback<OrientationListenerCall.OrientationInfo>? = null
    private val ptrEnabled = HashMap<ChaynsUIFactory.WebviewType, Boolean>()
    private var storageCallback: ICallback? = null
    private var screenRecordingCallback: ScreenRecordRequestStartCallback? = null
    private var gravity = FloatArray(3)

    override val snackbarContainer: View?
        get() = snackbarView
    override val imageOptions: UploadImageCall.Options
        get() = (navigationManager?.currentFragment as? NewURLFragment)?.webView?.chaynsWebView?.imageOptions ?: UploadImageCall.Options()
    override val fileUploadServer: String
        get() = (navigationManager?.currentFragment as? NewURLFragment)?.webView?.chaynsWebView?.fileUploadServerUrl ?: ""

    fun getFakeHandle(): View? = fakeHandle

    fun getFakeHandleContainer(): LinearLayout? = fakeHandleContainer

    fun ismQrServiceBounded(): Boolean = mQrServiceBounded

    fun setChaynsSiteViewColor(color: String?) {
        siteViewColor = color
    }

    fun isChaynsSiteView(): Boolean = navigationManager?.isShowLocation == true

    override fun onCreate(savedInstanceState: Bundle?) {
        // After finishOnNextDuplicateCreate, a duplicate launch ends at once. super.onCreate still
        // has to run before finish, and the flag is used up.
        if (finishOnNextCreate && instance != null) {
            finishOnNextCreate = false
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        // Set here and again in onResume, so getInstance finds the screen that is in front.
        instance = this
        UIHandler = Handler(Looper.getMainLooper())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slitte)
        setActivityResultInterface(this)
        inflater = layoutInflater

        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        rlChaynsContent = findViewById(R.id.rlChaynsContent)
        rlTempBackground = findViewById(R.id.rlTempBackground)
        rlBottomNavigationViewContainer = findViewById(R.id.rlBottomNavigationViewContainer)
        slidingQRScannerLayout = findViewById(R.id.slidingQRScannerLayout)
        fakeHandle = findViewById(R.id.vFakeHandle)
        fakeHandleContainer = findViewById(R.id.rlFakeHandleContainer)
        snackbarView = findViewById(R.id.snackbarContainer)
        errorHeader = findViewById(R.id.tvErrorHeader)
        offlineHeader = findViewById(R.id.tvOfflineHeader)
        ivTempIconCenter = findViewById(R.id.ivTempIconCenter)
        ivTempIconBottom = findViewById(R.id.ivTempIconBottom)
        centerIcon = ivTempIconCenter
        screenBlinkManager = ScreenBlinkManager(this)
        locationColorMode = ColorManager.getINSTANCE().mode
        // A first guess from the screen's sides; onSensorChanged keeps it current afterwards.
        isLandscape = resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels

        // The chayns app gets its own bottom bar; other apps get the standard
        // BottomNavigationView.
        if (SlitteApp.isChaynsApp()) {
            customBottomNavigationView = CustomBottomNavigationView(this, SlitteApp.getMyChaynsBottomNavigationTapps(null)
                    ?: ArrayList())
            rlBottomNavigationViewContainer?.addView(customBottomNavigationView)
        } else {
            bottomNavigationView = BottomNavigationView(this)
            rlBottomNavigationViewContainer?.addView(bottomNavigationView)
            @Suppress("DEPRECATION")
            bottomNavigationView?.setOnNavigationItemSelectedListener { item ->
                val tappId = item.titleCondensed?.toString()?.toIntOrNull() ?: item.itemId
                // A numeric condensed title is the tapp id, otherwise the item id is used.
                // Returning true marks the item as selected.
                onSelectTabEvent(OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                true
            }
        }

        navigationManager = BaseNavigationManager.getINSTANCE()
        navigationManager?.init(this, R.id.llFragmentContainer, this)

        // Registered before loadTabs and the token renewal, so the events they post are not
        // missed.
        EventBus.getInstance().register(this)
        loadTabs(true)
        // the session answers with onLogin, which loads the site's settings and tapps
        LoginManager.getInstance().renewWebToken()
        // Runs last, once the navigation manager and the bar exist.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Reads the hand-over of the splash screen (tapp, push, NFC, beacon, chayns protocol).
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // Read as an int, with 0 when it is not one.
        if (intent.hasExtra("PREF_LAST_SELECTED_TAPP")) {
            intentTabId = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
        }
        when (intent.action) {
            "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" -> {
                // the push names the tapp (T) and the page to show in it
                pushUrl = intent.getStringExtra(INTENT_EXTRA_URL_EXTERN)
                // The "tappId" extra is used first, else the text after "ShowTapp;". Without that
                // marker, substringAfter returns the whole action; "ShowTapp;123" gives "123".
                val pushTapp = intent.getStringExtra("tappId") ?: intent.getStringExtra(INTENT_EXTRA_PUSH_ACTION)?.substringAfter("ShowTapp;")
                // A number waits in intentTabId; a name is selected right away, but only after the
                // first start.
                if (pushTapp?.toIntOrNull() != null) {
                    intentTabId = pushTapp.toInt()
                } else if (pushTapp != null && !isFirstStart) {
                    onSelectTabEvent(OnSelectTapEvent(pushTapp, null))
                }
                intent.getBundleExtra("chaynsSite")?.let { createChaynsSiteView(it) }
            }
            BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI -> {
                // a saved beacon's welcome push names its tapp, as the receiver selects it in the foreground
                val beaconTapp = intent.getStringExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM)
                if (beaconTapp?.toIntOrNull() != null) {
                    intentTabId = beaconTapp.toInt()
                } else if (beaconTapp != null && !isFirstStart) {
                    onSelectTabEvent(OnSelectTapEvent(beaconTapp, null))
                }
            }
            "INTENT_ACTION_CHAYNS_PROTOCOL" -> handleOnResumeAction(intent, intent.action)
            NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                EventBus.getInstance().post(OnNFCReceivedFromSystemIntentEvent(intent))
                // the card's id answers the page's RFID / person id callback
                EventBus.getInstance().post(OnProCardEvent(NFCManager.getInstance().getRFID(intent, false)))
            }
        }
        // Selected now only after the first start; during the first start the id stays in
        // intentTabId.
        if (!isFirstStart && intentTabId != null) {
            onSelectTabEvent(OnSelectTapEvent(intentTabId!!, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            intentTabId = null
        }
    }

    /**
     * chayns:// links: selectTapp?id=..&params / selectLocation?siteId=..
     */
    fun handleOnResumeAction(intent: Intent?, action: String?) {
        // Acts only on chayns-protocol intents that carry data.
        val uri = intent?.data ?: return
        if (action != "INTENT_ACTION_CHAYNS_PROTOCOL") return
        // The host is compared in lowercase, so "selectTapp" matches.
        when (uri.host?.lowercase()) {
            "selecttapp" -> {
                // Accepts id, tappId or TappID; if none is a number, nothing happens.
                val tappId = (uri.getQueryParameter("id") ?: uri.getQueryParameter("tappId") ?: uri.getQueryParameter("TappID"))?.toIntOrNull() ?: return
                // During the first start the id waits, like the intent's own tapp.
                if (isFirstStart) {
                    intentTabId = tappId
                } else {
                    onSelectTabEvent(OnSelectTapEvent(tappId, uri.getQueryParameter("params"), OnSelectTapEvent.TapEventType.TAPPID, false))
                }
            }
            // the login page's return link: chayns-<siteId>://login?accessToken=..[&provider=..]
            "login" -> if (uri.getQueryParameter("provider") != null) {
                LoginManager.getInstance().handelAuthProviderToken(uri)
            } else {
                LoginManager.getInstance().openTobitSession(LoginTypes.None, uri.getQueryParameter("accessToken"))
            }
            "selectlocation" -> {
                val bundle = Bundle()
                bundle.putString("INTENT_SITEID", uri.getQueryParameter("siteId"))
                bundle.putString("TAPP_ID", uri.getQueryParameter("tappId"))
                bundle.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/" + uri.getQueryParameter("siteId"))
                createChaynsSiteView(bundle)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AirdentifyManager.requestAirdentifyStatus(SlitteActivityOnStartClosure)
    }

    override fun onResume() {
        super.onResume()
        activityPaused = false
        instance = this
        navigationManager?.onResume()
        // Cleared before the replay. activityPaused is already false, so the event runs instead of
        // being stored again.
        outstandingTappSelectEvent?.let {
            outstandingTappSelectEvent = null
            onSelectTabEvent(it)
        }
        Thread(SlitteActivityOnResumeClosure).start()
        versionCheck()
        // Foreground dispatch only works while the activity is resumed, so it is enabled again
        // here and disabled in onPause.
        if (nfcListening) onNFCEvent(OnNFCEvent(true))
    }

    override fun onPause() {
        // Disabled before super.onPause, because the dispatch must be off before the pause
        // completes.
        if (nfcListening) NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
        activityPaused = true
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        navigationManager?.onRestart()
    }

    override fun onStop() {
        navigationManager?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(this)
        navigationManager?.onDestroy()
        // Cleared only if it still points here; see onCreate.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FILE_CHOOSER) {
            // The chooser callback is answered once, with null on cancel, and then dropped; the
            // web view waits for exactly one answer per chooser.
            @Suppress("UNCHECKED_CAST")
            (filePathCallback as? ValueCallback<Array<Uri>>)?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        } else if (requestCode == REQUEST_SCREEN_RECORDING) {
            // A missing result intent becomes an empty one; the callback is used once.
            screenRecordingCallback?.onResult(resultCode, data ?: Intent())
            screenRecordingCallback = null
        } else if (requestCode == ChaynsAudioFactory.INTENT_ACTIVITY_RESULT_SPEECH2TEXT) {
            (navigationManager?.currentFragment as? NewURLFragment)?.webView?.fireSpeechToTextCallback(
                    if (resultCode == RESULT_OK) data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) else null)
        } else if (requestCode == ChaynsDataFactory.INTENT_IMAGE_CHOOSER_WITH_RESPONSE) {
            // the camera wrote the photo to the file ChaynsDataFactory named: uploaded with the page's image options as 8247's photo
            val options = imageOptions
            // The options are read on the main thread before the upload runs in the background. A
            // cancelled photo posts a null picture event.
            if (resultCode == RESULT_OK) TaskExecutor.executeAsynchronous { SlitteDataConnector().sendTakenPicture(FileManager.getImagePath(this, FileManager.eImageTypes.CameraPicture, "cache.jpg"), options) }
            else EventBus.getInstance().post(OnChoosePictureEvent(null))
        } else if (requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE && navigationManager?.chaynsCodesWebView == null) {
            sendQRScannerResult(data, data?.getStringExtra(CameraActivity.INTENT_QR_CODE_RESULT))
        } else {
            navigationManager?.onActivityResult(data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is handled in this order: expanded scanner, more-tapps view, non-sticky site view,
        // navigation manager, then the system.
        if (slidingQRScannerLayout?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            closeSlidingQRScanner()
            return
        }
        if (moreBottomTabs != null) {
            hideMoreTabsView()
            return
        }
        if (isChaynsSiteViewVisible && navigationManager?.chaynsLocationFragment?.isStickyLocation == false) {
            closeChaynsSiteView()
            return
        }
        if (navigationManager?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_GRAVITY || event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Copied, because the framework may reuse the event's array.
            gravity = event.values.clone()
            // Landscape when the x gravity outweighs the y gravity: (9.8, 0.3) is landscape. The
            // page hears only changes.
            val landscape = Math.abs(event.values[0]) > Math.abs(event.values[1])
            if (landscape != isLandscape) {
                isLandscape = landscape
                orientationCallback?.callback(orientationInfo())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun orientationInfo(): OrientationListenerCall.OrientationInfo {
        val orientation = if (isLandscape) OrientationListenerCall.Orientation.LANDSCAPE else OrientationListenerCall.Orientation.PORTRAIT
        return OrientationListenerCall.OrientationInfo(Gyroscope(gravity[0], gravity[1], gravity[2]), orientation, orientation)
    }

    override fun onPageChanged(_current: Fragment, _last: Fragment?, _lastPosition: Int, _currentPosition: Int) {
        // The position is stored first; then the page learns it is visible, and the views and
        // badges follow.
        selectedTabPosition = _currentPosition
        (_current as? NewURLFragment)?.onVisible()
        recalculateViews()
        setBottomTabBadges()
    }

    // ---- tapps -------------------------------------------------------------------------------------------------

    /**
     * Builds the side menu and the bottom bar from the tapps of the TabManager.
     */
    fun loadTabs(isInit: Boolean) {
        // With no groups yet, nothing changes.
        val groups = TabManager.getINSTANCE().tabGroups ?: return
        runOnUiThread {
            alAllTabs = groups
            TabManager.getINSTANCE().setTabItems(groups)
            navigationManager?.update(groups)
            if (tabsListView != null) {
                // The side menu is rebuilt only when it exists.
                LoadTabsRunnable(this, ArrayList<NLevelItem>(), isInit).run()
            }
            setBottomNavigationItemsV2()
        }
    }

    /** the tapps changed (other UAC groups after a login, a tapp reloaded): menu and bottom bar follow */
    @Subscribe
    fun onTabsChanged(event: OnTabsChangedEvent) {
        loadTabs(false)
    }

    fun setBottomNavigationItemsV2() {
        SetBottomNavigationItemsV2Task(this).run()
    }

    fun setBottomNavigationItems(tapps: ArrayList<Tapp>, selectedTapp: Int, iconStyle: SetBottomTappsCall.IconStyle?) {
        val tabs = ArrayList<Tab>()
        // Tapps unknown to the TabManager are left out.
        for (tapp in tapps) {
            TabManager.getINSTANCE().getTapp(tapp.id)?.let { tabs.add(it) }
        }
        bottomTabs = tabs
        // The bar's tapps, the selected tapp and the icon style are stored as JSON.
        Preferences.setPreference(this, "PREF_BOTTOM_TAPPS", Gson().toJson(tapps, SlitteActivityBottomTappsPrefTypeClosure().type))
        Preferences.setPreference(this, "PREF_BOTTOM_SELECTED_TAPP", Gson().toJson(selectedTapp, SlitteActivitySelectedTappPrefTypeClosure().type))
        Preferences.setPreference(this, "PREF_BOTTOM_TAPPS_STYLE", Gson().toJson(iconStyle, SlitteActivityTappsStylePrefTypeClosure().type))
        // 0 means no tapp is selected, and it stays out of the history.
        if (selectedTapp != 0) lastTapps.add(selectedTapp)
        runOnUiThread(SlitteActivitySetBottomNavigationItemsClosure2(this, iconStyle))
    }

    fun checkArrayLists(first: ArrayList<Tab>?, second: ArrayList<Tab>?): Boolean {
        // False on a null list (both null included) or different sizes. Otherwise the lists are
        // equal when, position by position, tappID, icon and text match.
        if (first == null || second == null || first.size != second.size) return false
        for (i in first.indices) {
            if (first[i].tappID != second[i].tappID || first[i].icon != second[i].icon || first[i].text != second[i].text) return false
        }
        return true
    }

    fun getBottomTabById(tappId: Int): Tab? = currentBottomTabs?.firstOrNull { it.tappID == tappId }

    fun getBottomTabByPosition(position: Int): Tab? = currentBottomTabs?.getOrNull(position)

    /** a tapp of the side menu was built: the bottom bar takes the bottom tapps once */
    fun checkBottomNavTab(tab: Tab) {
        if (bottomTabs == null) bottomTabs = TabManager.getINSTANCE().bottomNavigationTabs
    }

    fun setBottomTabBadges() {
        runOnUiThread {
            if (customBottomNavigationView != null) {
                customBottomNavigationView?.updateTabs()
            } else {
                SlitteActivitySetBottomNavigationItemsClosure2(this, null).run()
            }
        }
    }

    fun resetBottomMenuItemIcon(position: Int) {
        val itemView = menuItemView(position) ?: return
        runOnUiThread(SlitteActivityResetBottomMenuItemIconClosure(itemView.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view),
                itemView.findViewById(R.id.rlMenuItemIcon)))
    }

    fun setBottomMenuItemBase64(base64: String?, position: Int) {
        if (base64 == null) return
        // Drops a data-URL prefix up to the first comma. Without a comma, indexOf is -1 and the
        // whole text is decoded.
        val bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT)
        showBottomMenuItemIcon(position, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    fun setBottomMenuItemUrl(url: String?, position: Int) {
        if (url == null) return
        // Downloaded off the main thread. Failures are only logged, and a stream that is not an
        // image gives a null icon.
        Thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                showBottomMenuItemIcon(position, bitmap)
            } catch (e: Exception) {
                Log.w(TAG, e, "setBottomMenuItemUrl")
            }
        }.start()
    }

    fun changeBottomMenuItemIcon(itemId: Int, iconUrl: String?) {
        val position = currentBottomTabs?.indexOfFirst { it.tappID == itemId } ?: -1
        // An id that is not in the bar does nothing; a null URL restores the default icon.
        if (position < 0) return
        if (iconUrl == null) resetBottomMenuItemIcon(position) else setBottomMenuItemUrl(iconUrl, position)
    }

    /**
     * Only the standard bar has these item views. With the custom bar this is null, so the icon
     * calls do nothing.
     */
    private fun menuItemView(position: Int): BottomNavigationItemView? =
            (bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView)?.getChildAt(position) as? BottomNavigationItemView

    private fun showBottomMenuItemIcon(position: Int, icon: Bitmap?) {
        val navItem = menuItemView(position) ?: return
        // An icon view already in the item is reused; otherwise one is inflated without attaching
        // it.
        val rlMenuItemIcon = navItem.findViewById(R.id.rlMenuItemIcon)
                ?: layoutInflater.inflate(R.layout.bottom_menu_item_icon, navItem, false)
        runOnUiThread(SlitteActivityChangeBottomMenuItemIconClosure(navItem.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view),
                rlMenuItemIcon, rlMenuItemIcon.layoutParams, navItem, icon))
    }

    private var nfcListening = false

    /** while a page listens for NFC tags, the main screen takes them itself (they come to onNewIntent) */
    @Subscribe
    fun onNFCEvent(event: OnNFCEvent) {
        // Kept even while paused, so onResume can enable the dispatch.
        nfcListening = event.isActivate
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null || activityPaused) return
        // The pending intent returns to this activity with SINGLE_TOP, so tags arrive in
        // onNewIntent. FLAG_MUTABLE lets the system add the tag extras, and null filters take
        // every tag.
        if (nfcListening) nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
                Intent(this, SlitteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE), null, null)
        else nfcAdapter.disableForegroundDispatch(this)
    }

    @Subscribe
    fun onSelectTabEvent(event: OnSelectTapEvent) {
        // While paused, the event waits for onResume, and only the last one is kept. A finishing
        // screen runs it anyway.
        if (activityPaused && !isFinishing) {
            setOutStandingTappSelectEvent(event)
            return
        }
        SelectTappTaskV2(this, event).execute()
    }

    /** a page asked for a photo album (by id or name): its images are shown */
    @Subscribe
    fun onSelectAlbumEvent(event: OnSelectAlbumEvent) {
        // A numeric value is tried as an id first, then the text as a name; if no album matches,
        // nothing opens.
        val album = event.selectedAlbum.toLongOrNull()?.let { DBAlbumsManager.getInstance().getAlbum(it) }
                ?: DBAlbumsManager.getInstance().getAlbum(event.selectedAlbum) ?: return
        startActivity(Intent(this, PhotoAlbumImagesActivity::class.java).putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, album))
    }

    fun setOutStandingTappSelectEvent(event: OnSelectTapEvent?) {
        outstandingTappSelectEvent = event
    }

    fun addToHistory(event: OnSelectTapEvent) {
        // Only TAPPID events enter the history.
        if (event.type == OnSelectTapEvent.TapEventType.TAPPID) lastTapps.add(event.tappID)
    }

    fun selectFirstTapp() {
        onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

    fun selectTapp(tab: Tab, locationName: String?) {
        navigationManager?.selectTapp(tab, locationName, false)
    }

    fun selectTappJavascript(tappId: Int, param: String?) {
        onSelectTabEvent(OnSelectTapEvent(tappId, param, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

    fun forceReloadTapp(tappId: Int) {
        (navigationManager?.getFragmentById(tappId) as? NewURLFragment)?.webView?.reload()
    }

    fun createMoreTabsView() {
        val container = findViewById<ViewGroup>(R.id.rlChaynsContent) ?: return
        moreBottomTabs = MoreBottomTabs(this, container, SlitteApp.myChaynsMoreViewTapps())
    }

    fun hideMoreTabsView() {
        // Removed from its parent; a second call does nothing.
        moreBottomTabs?.let { (it.parent as? ViewGroup)?.removeView(it) }
        moreBottomTabs = null
    }

    fun hideShowMoreTabsView() {
        if (moreBottomTabs == null) createMoreTabsView() else hideMoreTabsView()
    }

    fun selectSmartClient() {
        onSelectTabEvent(OnSelectTapEvent(smartClientTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

    fun removeSmartClientFragment() {
        navigationManager?.removeFragment(smartClientTappId)
    }

    fun toggleMode(mode: Globals.eUserModes) {
        userMode = mode
    }

    fun checkReloadAdminModeTapp() {
        forceReloadTapp(TabManager.getINSTANCE().currentTappId)
    }

    // ---- chayns site view --------------------------------------------------------------------------------------

    /**
     * Opens a chayns site (ChaynsLocationFragment) over the tapps.
     */
    fun createChaynsSiteView(args: Bundle) {
        val siteId = args.getString("INTENT_SITEID")
        // True only for a new non-null siteId that differs from the last one; currentSiteId takes
        // even a null.
        differentLocation = siteId != null && siteId != currentSiteId
        currentSiteId = siteId
        externalUrl = args.getString("INTENT_EXTRA_URL_EXTERN")
        additionParam = args.getString("TAPP_ADDITIONAL_PARAM")
        showLocationOutAnimation = args.getBoolean("BUNDLE_SHOW_ANIMATION_OUT", true)
        // A sticky site is not closed by back.
        val sticky = args.getBoolean("BUNDLE_STICKY_LOCATION", false)
        runOnUiThread(LocationFragmentRunnable(this, sticky, args))
        // The design is requested, asynchronously, only when there is a siteId.
        if (siteId != null) requestDesign(siteId)
    }

    fun closeChaynsSiteView() {
        navigationManager?.closeChaynsLocation(navigationManager?.chaynsLocationFragment?.fragmentTappId ?: -200)
        chaynsSiteViewCreated = false
    }

    fun checkChaynsSiteView(tappId: Int, position: Int) {
        // Selecting any tapp except the first hides the site view.
        if (isChaynsSiteViewVisible && tappId != firstTappId) {
            navigationManager?.showHideChaynsLocationFragment(tappId, false)
        }
        selectedTabPosition = position
    }

    fun reLoginOnChaynsLocation() {
        navigationManager?.chaynsLocationFragment?.webView?.reload()
    }

    private fun requestDesign(siteId: String) {
        val request = Request.Builder().url("https://chaynssvc.example/v0.5/$siteId/design").build()
        OkHttpClient().newCall(request).enqueue(DesignRequestCallback(this))
    }

    fun setChaynsWebviewSettings() {
        val webView = navigationManager?.chaynsLocationFragment?.webView ?: return
        webView.webViewClient = MyWebViewClient(this)
        webView.webChromeClient = ChaynsLocationWebChromeClient(this)
    }

    fun setBackgroundColor(colorMode: String) {
        // "1" means dark; any other value means light.
        chaynsSiteColorMode = if (colorMode == "1") ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
    }

    @JvmOverloads
    fun setChaynsLocationColors(force: Boolean = false) {
        // With no mode yet, nothing happens. Without force, colours change only while the site
        // view is visible.
        val mode = chaynsSiteColorMode ?: return
        if (force || isChaynsSiteViewVisible) {
            SlitteApp.setStatusBarColor(this, getTappBackground(mode, chaynsSiteViewColor))
            SlitteApp.setStatusBarTextColor(this, mode == ColorManager.MODE.DARK)
        }
    }

    /**
     * Background colour of a tapp: the site colour mixed with white (light) or black (dark).
     */
    fun getTappBackground(mode: ColorManager.MODE, color: String?): Int {
        // A null or unreadable colour falls back to the toolbar colour.
        val base = try {
            Color.parseColor(color)
        } catch (e: Exception) {
            ColorManager.getINSTANCE().toolbar
        }
        // 10 % site colour and 90 % white or black: black in light mode gives 229 per channel,
        // white in dark mode gives 25.
        val mix = if (mode == ColorManager.MODE.DARK) 0 else 255
        val factor = 0.9f
        return Color.rgb((Color.red(base) * (1 - factor) + mix * factor).toInt(),
                (Color.green(base) * (1 - factor) + mix * factor).toInt(),
                (Color.blue(base) * (1 - factor) + mix * factor).toInt())
    }

    fun getChaynsViewIcon(siteId: String?) {
        val icon = centerIcon ?: return
        // Loaded into centerIcon; without it, nothing is loaded.
        Glide.with(this).load("https://sub60.tobit.com/l/$siteId?size=120").listener(SlitteActivityGetChaynsViewIconClosure1x1()).into(icon)
    }

    fun hideChaynsLogo() {
        // The logos are hidden 500 ms later.
        Handler(Looper.getMainLooper()).postDelayed(HideChaynsLogoRunnable(ivTempIconCenter, ivTempIconBottom), 500)
    }

    fun onLocationAnimationInStart() {
        // isAnimating is true from the start to the end of both the in and out animations.
        isAnimating = true
    }

    fun onLocationAnimationInEnd() {
        isAnimating = false
        runOnUiThread(LocationAnimationInEndRunnable(this))
    }

    fun onLocationAnimationOutStart() {
        isAnimating = true
    }

    fun onLocationAnimationOutEnd() {
        isAnimating = false
        runOnUiThread(SlitteActivityOnLocationAnimationOutEndClosure(this))
    }

    fun setupChaynsSiteAnimations(): SlitteActivitySetupChaynsSiteAnimationsClosure = SlitteActivitySetupChaynsSiteAnimationsClosure(this)

    fun clearBottomViewSelection() {
        customBottomNavigationView?.clearSelection()
        // Group 0 becomes non-checkable, so no item shows as selected.
        bottomNavigationView?.menu?.setGroupCheckable(0, false, true)
    }

    // ---- headers, colours ----------------------------------------------------------------------------------------

    /**
     * Shows the red header when the network or the token is not available.
     */
    fun showHideErrorHeader(show: Boolean, prevent: Boolean, animate: Boolean) {
        val header = errorHeader ?: return
        runOnUiThread {
            // Shown only when asked and neither prevent nor preventShowError holds. When animated,
            // it starts one header height above and slides to 0.
            if (show && !prevent && !preventShowError) {
                header.visibility = View.VISIBLE
                if (animate) {
                    header.translationY = -header.height.toFloat()
                    header.post(SlitteActivityShowHideErrorHeaderClosure1x2(ObjectAnimator.ofFloat(header, "translationY", 0f)))
                }
            } else {
                header.visibility = View.GONE
            }
        }
    }

    fun showHideOfflineHeader() {
        // Anything other than true counts as offline.
        val online = com.Renrivo.android.helpers.NetworkUtils.isNetworkAvailable() == true
        runOnUiThread { offlineHeader?.visibility = if (online) View.GONE else View.VISIBLE }
    }

    fun setStatusBarColor() {
        SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().statusBar)
    }

    @JvmOverloads
    fun setToolbarBackgroundColor(transparent: Boolean, animate: Boolean = false, activity: Activity? = this) {
        SlitteApp.setStatusBarColor(activity, if (transparent) Color.TRANSPARENT else ColorManager.getINSTANCE().statusBar)
    }

    fun setHeaderBackground(bgColor: Int, borderColor: Int) {
        findViewById<View>(R.id.rlHeader)?.setBackgroundColor(bgColor)
    }

    fun setHeaderTextColor(color: Int) {
        findViewById<TextView>(R.id.tvHeaderTitle)?.setTextColor(color)
    }

    fun changeHeaderColor(dark: Boolean) {
        SlitteApp.setStatusBarTextColor(this, dark)
    }

    fun showHeaderLogo(show: Boolean, animate: Boolean) {
        findViewById<View>(R.id.ivHeaderLogo)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getScrollY(): Float = tappScrollY.toFloat()

    override fun showActionBar() {
        findViewById<View>(R.id.rlHeader)?.translationY = 0f
    }

    fun hideWebviewScreenshot() {
        rlTempBackground?.visibility = View.GONE
    }

    fun recalculateViews() {
        val fragment = navigationManager?.currentFragment ?: return
        rlChaynsContent?.post(SlitteActivityRecalculateViewsClosure(fragment))
    }

    fun handleScreenSizeChanged(visible: Boolean, offset: Int) {
        // The padding is the bar's height plus offset while the bar is visible, otherwise 0.
        val height = if (visible) (rlBottomNavigationViewContainer?.height ?: 0) + offset else 0
        findViewById<View>(R.id.llFragmentContainer)?.setPadding(0, 0, 0, height)
    }

    override fun onTappScroll(scrollY: Int, deltaY: Int) {
        tappScrollY = scrollY
    }

    fun animateChaynsAPNG(play: Boolean) {
        val drawable = customBottomNavigationView?.getMenuItemAt(0)?.icon
        if (drawable is android.graphics.drawable.Animatable) {
            if (play) drawable.start() else drawable.stop()
        }
    }

    /**
     * Fades in the bottom bar and the QR panel after the start.
     */
    private fun animateMainLayoutAlpha() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 500
        animator.addUpdateListener(SlitteActivityAnimateMainLayoutAlphaClosure(this))
        rlChaynsContent?.post(SlitteActivityAnimateMainLayoutAlphaClosure2(this, animator))
    }

    // ---- sliding QR scanner ----------------------------------------------------------------------------------------

    @JvmOverloads
    fun openSlidingQRScanner(codeType: QRScanCall.CodeType? = QRScanCall.CodeType.QR, codeFormats: IntArray? = null) {
        // No delay when opened by the shortcut or already expanded, otherwise 100 ms. The shortcut
        // flag is used up here.
        val delay = AtomicReference<Int?>(if (openScannerWithShortcut || slidingQRScannerLayout?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) 0 else 100)
        openScannerWithShortcut = false
        // A null type means QR, and null formats become an empty array.
        runOnUiThread(SlitteActivityOpenSlidingQRScannerClosure(this, codeType ?: QRScanCall.CodeType.QR, codeFormats ?: IntArray(0), delay))
    }

    fun closeSlidingQRScanner() {
        runOnUiThread(SlitteActivityCloseSlidingQRScannerClosure(this))
    }

    fun showSlidingQRScanner() {
        runOnUiThread { slidingQRScannerLayout?.visibility = View.VISIBLE }
    }

    fun hideSlidingQRScanner() {
        runOnUiThread {
            // The camera is stopped before the panel collapses.
            slidingQRScannerLayout?.qrScannerDialog?.stopCamera()
            slidingQRScannerLayout?.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
        }
    }

    fun registerSlidingQRScanner(extras: Bundle) {
        qrScannerCallbackRegistered = true
        // Defaults to true when the extra is missing.
        isChaynsWebViewCallback = extras.getBoolean("INTENT_CHAYNS_WEBVIEW_CALLBACK", true)
    }

    fun setShowSlidingQRScannerGyro(show: Boolean) {
        isShowSlidingQRScanner = show
    }

    fun clearQRScannerCallback() {
        qrScannerCallbackRegistered = false
        navigationManager?.clearQRScannerCallback()
    }


    fun openHiddenQrScanner() {
        openSlidingQRScanner()
    }

    fun initializeQrHeadView() {
        startService(Intent(this, QrBubbleService::class.java))
        mQrServiceBounded = true
    }

    fun stopQrHeadService() {
        stopService(Intent(this, QrBubbleService::class.java))
        mQrServiceBounded = false
    }

    fun hideShowBubbleQR(hide: Boolean) {
        // Showing needs PREF_QR_BUBBLE; hiding always stops the service.
        if (hide) stopQrHeadService() else if (Preferences.getPreference(this, "PREF_QR_BUBBLE", false)) initializeQrHeadView()
    }

    fun colorQrHeadButton(active: Boolean) {
        fakeHandle?.setBackgroundColor(if (active) ColorManager.getINSTANCE().toolbar else Color.TRANSPARENT)
    }

    fun setFragmentContainerMargin(factor: Float) {
        // Moves the content up by factor times the handle's height: 0.5 with 80 px gives -40.
        findViewById<View>(R.id.llFragmentContainer)?.translationY = -(fakeHandle?.measuredHeight ?: 0) * factor
    }

    fun setQrScannerBounceInterval(delay: Long, enabled: Boolean) {
        // 0 when disabled.
        qrScannerBounceInterval = if (enabled) delay else 0
    }

    fun setShowNoSitesView(bounce: Boolean, show: Boolean) {
        findViewById<View>(R.id.rlNoSites)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Sends a scanned code to the page that asked for it: the chayns site when it is shown, else the current tapp.
     */
    fun sendQRScannerResult(data: Intent?, code: String?) {
        currentQrCode = code
        val geoLocation = AtomicReference<RequestGeoLocationCall.GeoLocation?>(null)
        val locationWebView = navigationManager?.chaynsLocationFragment?.webView as? ChaynsLocationWebView
        // While the site view is shown, its web view takes the code; a null code is sent by a
        // closure of its own.
        if (isChaynsSiteViewVisible && locationWebView != null) {
            if (code == null) {
                runOnUiThread(SlitteActivitySendQRScannerResultClosure2(locationWebView))
            } else {
                runOnUiThread(SlitteActivitySendQRScannerResultClosure3(locationWebView, code, geoLocation))
            }
            return
        }
        val webView = AtomicReference<WebView?>((navigationManager?.currentFragment as? NewURLFragment)?.webView)
        // Otherwise only a ChaynsWebView of the current tapp receives the code.
        if (webView.get() is ChaynsWebView) runOnUiThread(SlitteActivitySendQRScannerResultClosure4(webView, code, geoLocation))
    }

    fun iconAsBitmap(icon: String?, small: Boolean, shadow: Boolean, style: Iconify.FAIconStyle?): Bitmap? {
        // Half of the dimension's pixel size.
        val size = resources.getDimensionPixelSize(if (small) R.dimen.bottom_navigation_icon_width else R.dimen.bottom_navigation_height) / 2
        // A missing icon falls back to "fa-plus"; if that is missing too, the result is null.
        val faIcon = FAIconManager.getInstance(this).getFAIcon(icon ?: "fa-plus")
                ?: FAIconManager.getInstance(this).getFAIcon("fa-plus") ?: return null
        val finalStyle = style ?: Iconify.FAIconStyle.REGULAR
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.textAlign = android.graphics.Paint.Align.CENTER
        // White for the shadow, otherwise the active menu colour.
        paint.color = if (shadow) Color.WHITE else ColorManager.getINSTANCE().menuActiveIcon
        paint.typeface = FAIconManager.getTypeface(this, faIcon.getStyle(finalStyle))
        val drawable = IconAsBitmapDrawable(this, paint, faIcon.character.toString(), Rect(), Ref.IntRef(), Ref.IntRef(), faIcon, finalStyle,
                this, faIcon, size, finalStyle)
        drawable.setBounds(0, 0, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    // ---- smart client, badges ------------------------------------------------------------------------------------

    /**
     * Opens the badges socket of the smart client server; each message updates the unread counters.
     */
    fun connectBadgesSocket() {
        // With no endpoint for the default server, no socket is opened.
        val endpoint = SlitteApp.getDavidServersPref()?.get(SlitteApp.getDefaultServer()) ?: return
        // Badges are fetched once now, then again on each socket message.
        LoginManager.getInstance().updateSmartClientBadges()
        // replaceFirst turns "http" into "ws" and "https" into "wss". The endpoint must end with
        // "/" for the path to join.
        WebSocketManager.openWebSocketConnection(endpoint.replaceFirst("http", "ws") + "v1.0/me/badges",
                Runnable { LoginManager.getInstance().updateSmartClientBadges() })
    }

    fun closeBadgesSocket() {
        SlitteActivityCloseBadgesSocketClosure.run()
    }

    fun restartBadgesSocket() {
        closeBadgesSocket()
        connectBadgesSocket()
    }

    fun updateSmartClientBadges() {
        runOnUiThread(SlitteActivityUpdateSmartClientBadgesClosure(customBottomNavigationView?.getMenuItemByTabId(smartClientTappId), LoginManager.getInstance().badgesText))
    }

    // ---- check-in, screenshots, version --------------------------------------------------------------------------

    fun checkPlacesCheckInVisibilty(location: android.location.Location, callback: com.Renrivo.android.slitte.utils.callbacks.IValueCallback<Boolean>) {
        // Runs only while the preference is on (default true); otherwise the callback is not
        // called at all.
        if (Preferences.getPreference(this, "PREF_PERMISSION_LOCATION_CHECKIN_DIALOG", true)) {
            SlitteActivityCheckPlacesCheckInVisibiltyClosure(this, callback, location).callback(1)
        }
    }

    fun showCheckInDialog() {
        SlitteActivityShowCheckInDialogClosure(this).callback(true)
    }

    fun takeScreenshots() {
        UIHandler?.post(SlitteActivityTakeScreenshotsClosure(this))
    }

    fun takeScreenshot(index: Int) {
        val view = window.decorView.rootView
        // At least 1 pixel in each direction, because a bitmap of size 0 cannot be created.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Saved in the app's external files folder, else the internal one; the same index
        // overwrites the earlier file.
        val file = File(getExternalFilesDir(null) ?: filesDir, "screenshot_$index.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, SlitteActivityTakeScreenshotClosure)
    }

    private fun versionCheck() {
        Thread { ClientVersionChecker().checkVersion(this) }.start()
        // The two version checks run on separate threads.
        Thread(SlitteActivityVersionCheckClosure).start()
    }

    // ---- pages' calls ----------------------------------------------------------------------------------------------

    fun startIntercomActivity(bundle: Bundle) {
        lastIntercomBundle = bundle
        startActivity(Intent(this, IntercomThreadActivity::class.java).putExtras(bundle))
    }

    fun setLastIntercomBundle(bundle: Bundle) {
        lastIntercomBundle = bundle
    }

    fun startInternalActivity(activity: ACTIVITIES) {
        val target = when (activity) {
            ACTIVITIES.SETTINGS -> SlittePreferenceActivity::class.java
            ACTIVITIES.NOTIFICATION_SETTINGS -> NewPushPreferenceActivity::class.java
            ACTIVITIES.OPEN_SOURCE -> OpenSourceInfoActivity::class.java
        }
        startActivity(Intent(this, target))
    }

    fun openEmail(targetClient: String?, subject: String?, to: String?, message: String?) {
        // No recipient gives a bare "mailto:"; targetClient limits the choice to that package.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to ?: "")))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        if (targetClient != null) intent.setPackage(targetClient)
        startActivity(Intent.createChooser(intent, subject))
    }

    fun openAppRating(): Boolean {
        // Returns false when no app handles the market link.
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            true
        } catch (e: Exception) {
            false
        }
    }

    fun requestStoragePermission(callback: ICallback) {
        storageCallback = callback
        PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.STORAGE, com.Renrivo.android.slitte.utils.callbacks.IValueCallback<Boolean> {
            // A null answer counts as denied.
            callback.callback(it == true)
        })
    }

    fun requestScreenRecordingPermissions(microphone: Boolean, callback: ICallback) {
        // Asks for the microphone when requested, otherwise for storage.
        val permission = if (microphone) PermissionManager.PERMISSIONS.MICROPHONE else PermissionManager.PERMISSIONS.STORAGE
        PermissionManager.checkPermission(this, permission, com.Renrivo.android.slitte.utils.callbacks.IValueCallback<Boolean> {
            callback.callback(it == true)
        })
    }

    fun requestScreenRecordingStart(callback: ScreenRecordRequestStartCallback) {
        // Only the last callback is kept; onActivityResult answers it.
        screenRecordingCallback = callback
        val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as android.media.projection.MediaProjectionManager
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_RECORDING)
    }

    fun setPageChangeListener(enabled: Boolean, validTappIds: ArrayList<Int>, validPageIds: ArrayList<Int>, disableScrollPageIds: ArrayList<Int>,
                              callback: Callback<PageChangeListenerCall.PageChangeListenerResponse>) {
        // Disabling clears the callback; the id lists are not kept.
        pageChangeCallback = if (enabled) callback else null
    }

    fun orientationListener(status: Int, continuous: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>) {
        // Status 0 stops the updates; the current orientation is answered right away in either
        // case.
        orientationCallback = if (status != 0) callback else null
        callback.callback(orientationInfo())
    }

    fun pullToRefresh(enable: Boolean, type: ChaynsUIFactory.WebviewType, tappId: Int) {
        // Remembered per web view type; isPTREnabled is false for a type that was never set.
        ptrEnabled[type] = enable
        navigationManager?.pullToRefresh(enable, type, tappId)
    }

    fun isPTREnabled(type: ChaynsUIFactory.WebviewType): Boolean = ptrEnabled[type] ?: false

    fun forceReRenderWebview() {
        (navigationManager?.currentFragment as? NewURLFragment)?.webView?.invalidate()
    }

    fun setFBPermissions(permissions: ArrayList<String>?) {
        fbPermissions = permissions
        (navigationManager?.currentFragment as? NewURLFragment)?.webView?.chaynsWebView?.setFBPermissions(permissions)
    }

    fun handleWebViewOnShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        // The storage permission is checked first; StorageAccessCallback continues from there.
        PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.STORAGE, StorageAccessCallback(this, this, callback, params))
    }

    fun startSelectContentActivity(callback: ValueCallback<*>?, params: WebChromeClient.FileChooserParams) {
        // Answered and dropped in onActivityResult.
        filePathCallback = callback
        startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER)
    }

    // ---- BLE -------------------------------------------------------------------------------------------------------

    fun startBleServer(enabled: Boolean, setupKey: String?, callback: Callback<Int>?) {
        scanBleCallback = callback
        // The setup key is kept only while enabling; the callback gets 1 for on and 0 for off.
        SlitteApp.setupKey = if (enabled) setupKey else null
        bleServer(enabled, Callback { scanBleCallback?.callback(if (enabled) 1 else 0) })
    }

    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        // A null callback keeps the earlier one.
        if (callback != null) bleServerCallback = callback
        // One BleManager, created on first use and shared by all BLE calls.
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleServer(enabled, bleServerCallback)
    }

    fun bleWifiScan(filter: String?, callback: Callback<Any>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleWifiScan(filter, callback)
    }

    fun bleConnectWifi(setupKey: String?, ssid: String?, security: Int, key: String?, username: String?, password: String?,
                       callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
    }

    fun bleSetLanConfig(setupKey: String?, activeDhcp: Boolean, ipAddress: String?, defaultGateway: String?, dnsServer: String?, subnetMask: String?,
                        callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?) {
        if (bleManager == null) bleManager = BleManager(this)
        bleManager?.bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback)
    }

    /**
     * Client of the chayns site's web view.
     */
    class MyWebViewClient(val activity: SlitteActivity) : WebViewClient() {
        var didLocationWebViewError = false
        private var updateHistoryCallback: ValueCallback<String>? = null

        fun setUpdateHistoryCallback(callback: ValueCallback<String>) {
            updateHistoryCallback = callback
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Reset at each page start and set again on an error.
            didLocationWebViewError = false
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            didLocationWebViewError = true
            activity.navigationManager?.chaynsLocationFragment?.showErrorPage()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Each finished page is recorded and handed to the history callback.
            activity.lastVisitedUrl = url
            updateHistoryCallback?.onReceiveValue(url)
            activity.runOnUiThread(SlitteActivityMyWebViewClientOnPageFinishedClosure(this))
        }
    }

    /**
     * Chrome client of the chayns site's web view: full screen videos.
     */
    class ChaynsLocationWebChromeClient(val activity: SlitteActivity) : WebChromeClient() {
        var isFullscreen = false

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // Without a video container the view is not shown, although isFullscreen is still set.
            isFullscreen = true
            activity.HTML5VideoContainer?.let {
                it.addView(view)
                it.visibility = View.VISIBLE
            }
        }

        override fun onHideCustomView() {
            activity.HTML5VideoContainer?.let {
                it.removeAllViews()
                it.visibility = View.GONE
            }
            activity.runOnUiThread(SlitteActivityChaynsLocationWebChromeClientOnHideCustomViewClosure(this))
        }
    }

    companion object {
        const val TAG = "SlitteActivity"
        private const val REQUEST_FILE_CHOOSER = 8252
        private const val REQUEST_SCREEN_RECORDING = 8251

        /**
         * Renamed getter, so the Java static getInstance() below does not clash with it.
         */
        @get:JvmName("instanceValue")
        var instance: SlitteActivity? = null
            private set

        @JvmStatic
        fun getInstance(): SlitteActivity? = instance

        /** id of the first bottom tapp (info center) */
        @get:JvmName("firstTappIdValue")
        val firstTappId: Int
            get() = TabManager.getINSTANCE()?.bottomNavigationTabs?.firstOrNull()?.tappID
                    ?: SlitteApp.getAppContext()?.resources?.getInteger(R.integer.general_group_tappid) ?: 0

        @JvmStatic
        fun getFirstTappId(): Int = firstTappId

        /**
         * Handler on the main looper, set in onCreate.
         */
        var UIHandler: Handler? = null
        var isFirstStart = true
        private var finishOnNextCreate = false

        fun finishOnNextDuplicateCreate() {
            finishOnNextCreate = true
        }

        @JvmStatic
        fun runOnUI(runnable: Runnable) {
            // Always posts, even on the main thread, so the runnable runs later, unlike
            // runOnUiThread.
            Handler(Looper.getMainLooper()).post(runnable)
        }

        @JvmStatic
        fun isFirstTabSelected(): Boolean = TabManager.getINSTANCE().currentTappId == firstTappId
    }
}
