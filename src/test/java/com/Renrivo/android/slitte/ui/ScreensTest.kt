package com.Renrivo.android.slitte.ui

import android.content.Intent
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.VideoView
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slidernine.SliderNineActivity
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppModePreferenceActivity
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.FullScreenVideoActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.KioskTappActivity
import com.Renrivo.android.slitte.NewPushPreferenceActivity
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.NewChaynsRequestHandler
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendStandIn

/** The screens the app opens besides the main screen, each opened the way the app opens it. */
@Suppress("DEPRECATION")
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScreensTest {
    private val app get() = AppHost.app
    private lateinit var backend: BackendStandIn
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // a device starts each test's app in a new process: the site's data is fetched again
        SlitteDataConnector::class.java.declaredFields.filter { it.name.startsWith("last") }.forEach { it.isAccessible = true; it.setLong(null, 0) }
        ReflectionHelpers.setStaticField(SettingsManager::class.java, "INSTANCE", null)
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
    }

    @After
    fun tearDown() {
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }

    /** the web view of a page shown on [page] (its calls reach the app through it) */
    private fun webViewOf(page: android.app.Activity) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IChaynsWebView::class.java)) { _, m, _ ->
        if (m.name == "getActivity") page else null
    } as IChaynsWebView

    /** the settings screen as the menu's settings entry (tapp -600) starts it */
    private fun openSettings() = open(SlittePreferenceActivity::class.java, Intent(app, SlittePreferenceActivity::class.java))

    private fun SlittePreferenceActivity.preferences() = fragmentManager.findFragmentByTag("PREF_FRAGMANET") as PreferenceFragment

    /** taps [preference] in the settings list as the user does */
    private fun tap(fragment: PreferenceFragment, preference: Preference) {
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === preference }
        list.performItemClick(null, position, position.toLong())
    }

    @Test
    fun settingsScreenSavesATappedSettingAndShowsItWhenOpenedAgain() {
        assertTrue(Preferences.getPreference(app, "PREF_ENABLE_BLUETOOTH", true))
        val settings = openSettings()
        val fragment = settings.get().preferences()
        tap(fragment, fragment.findPreference("PREF_ENABLE_BLUETOOTH"))
        assertFalse(Preferences.getPreference(app, "PREF_ENABLE_BLUETOOTH", true))
        settings.pause().stop().destroy()

        val again = openSettings().get().preferences()
        assertFalse((again.findPreference("PREF_ENABLE_BLUETOOTH") as CheckBoxPreference).isChecked)
    }

    @Test
    fun pushSettingsOpenedFromTheSettingsAreSentPerTypeToTheBackendWhenLeft() {
        val settingsManager = SettingsManager.getINSTANCE(app)
        app.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings)) // as the app's start asks
        assertTrue(AppHost.runUntil { settingsManager.pushTypes?.size == 2 })
        val fragment = openSettings().get().preferences()
        val root = fragment.preferenceScreen
        tap(fragment, (0 until root.preferenceCount).map { root.getPreference(it) }
            .flatMap { if (it is android.preference.PreferenceGroup) (0 until it.preferenceCount).map { i -> it.getPreference(i) } else listOf(it) }
            .first { it.title == app.getString(R.string.STR_SETTINGS_notification) })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(NewPushPreferenceActivity::class.java.name, intent.component!!.className)

        val push = open(NewPushPreferenceActivity::class.java, intent)
        val list = push.get().findViewById<ListView>(R.id.lvPushPreferences)
        assertEquals(3, list.adapter.count) // all, News, Events
        val wasOn = settingsManager.getPushSetting(1).isDisplay
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0) // the entry for all types switches each one
        push.pause().stop()

        assertTrue(AppHost.runUntil { backend.devicePushSettings?.size() == 2 })
        val sent = backend.devicePushSettings.map { it.asJsonObject }
        assertEquals(setOf(1, 2), sent.map { it["id"].asInt }.toSet())
        assertTrue(sent.all { it["display"].asBoolean == !wasOn && it["sound"].asBoolean == !wasOn })
    }

    @Test
    fun pushSettingsListIsTallEnoughForEveryTypeAlsoTheOnesSwitchedOff() {
        val settingsManager = SettingsManager.getINSTANCE(app)
        app.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
        assertTrue(AppHost.runUntil { settingsManager.pushTypes?.size == 2 })
        settingsManager.savePushSetting(settingsManager.getPushSetting(1).apply { isDisplay = true })
        settingsManager.savePushSetting(settingsManager.getPushSetting(2).apply { isDisplay = false })

        val list = open(NewPushPreferenceActivity::class.java, Intent(app, NewPushPreferenceActivity::class.java)).get().findViewById<ListView>(R.id.lvPushPreferences)
        assertEquals(3, list.adapter.count) // all, News, Events (off)
        // the list does not scroll on its own: its height holds the three 70 dp rows and the dividers between them
        val rows = (70 * 3 * android.content.res.Resources.getSystem().displayMetrics.density).toInt() + 2 * list.dividerHeight
        assertTrue("${list.layoutParams.height} of $rows px", list.layoutParams.height >= rows)
    }

    @Test
    fun appModeSettingsInputDialogTakesTheShownValueAsIs() {
        Preferences.setPreference(app, "PREF_SETTINGS_APP_MODE", "{\"enabled\":true,\"tapCount\":3}")
        val fragment = open(AppModePreferenceActivity::class.java, Intent(app, AppModePreferenceActivity::class.java)).get()
            .fragmentManager.findFragmentByTag("PREF_APP_MODE") as PreferenceFragment
        val root = fragment.preferenceScreen
        tap(fragment, (0 until root.preferenceCount).map { root.getPreference(it) }
            .flatMap { if (it is android.preference.PreferenceGroup) (0 until it.preferenceCount).map { i -> it.getPreference(i) } else listOf(it) }
            .first { it.title == app.getString(R.string.STR_SETTINGS_APPMODE_TAPCOUNT) })

        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.Renrivo.android.slitte.widgets.dialogs.ChaynsAlertDialog
        // the field shows the set count; OK takes it without an edit
        assertTrue(dialog.positiveButton.isEnabled)
        dialog.positiveButton.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(3, com.Renrivo.android.slitte.SlitteApp.getAppModeSettings().tapCount)
    }

    @Test
    fun pdfThePageOpensIsFetchedFromItsUrlAndOfferedForSharing() {
        val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/menu.pdf") { it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { out -> out.write(pdf) } }
        server.start()
        try {
            val page = open(android.app.Activity::class.java, Intent()).get()
            val webView = webViewOf(page)
            ChaynsDataFactory(webView).openPDF("http://localhost:${server.address.port}/menu.pdf", null)
            val intent = shadowOf(page).nextStartedActivity
            val screen = open(PdfActivity::class.java, intent).get()

            // sharing is offered once the download has ended
            val shared = AppHost.runUntil { shadowOf(screen).clickMenuItem(R.id.shareFile); shadowOf(screen).peekNextStartedActivity() != null }
            assertTrue(shared)
            val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val file = File(screen.filesDir, "Downloads/menu.pdf")
            assertEquals(Intent.ACTION_SEND, share.action)
            assertTrue(pdf.contentEquals(file.readBytes()))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun videoThePageShowsPlaysFullScreenAndClosesAtItsEnd() {
        val page = open(android.app.Activity::class.java, Intent()).get()
        NewChaynsRequestHandler(page, null).chaynsCall("chaynsCall(15,'localhost/clip.mp4')")
        val screen = open(FullScreenVideoActivity::class.java, shadowOf(page).nextStartedActivity).get()

        val video = shadowOf(screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as VideoView)
        assertEquals("http://localhost/clip.mp4", video.videoURIString)
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.currentVideoState)
        video.onCompletionListener.onCompletion(null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun selectDialogThePageOpensShowsItsTextWithAPercentSign() {
        // the page's call url carries a percent sign as %25
        val page = open(android.app.Activity::class.java, Intent()).get()
        NewChaynsRequestHandler(page, null).chaynsCall("chaynsCall(50,'window.onSelect','{\"Text\":\"up to 50%25 off\"}','[{\"Text\":\"Shoes\",\"Value\":1}]')")
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(dialog.window!!.decorView as ViewGroup).innerText().contains("up to 50% off"))
    }

    @Test
    fun kioskScreenOpensTheAppModeSettingsOnlyAfterTheSetNumberOfTaps() {
        Preferences.setPreference(app, "PREF_SETTINGS_APP_MODE", "{\"enabled\":true,\"tapCount\":3}")
        val kiosk = open(KioskTappActivity::class.java, Intent(app, KioskTappActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "http://localhost/kiosk")).get()
        fun tap() = kiosk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

        tap(); tap()
        assertEquals(null, shadowOf(kiosk).nextStartedActivity)
        tap()
        assertEquals(AppModePreferenceActivity::class.java.name, shadowOf(kiosk).nextStartedActivity.component!!.className)
    }

    @Test
    fun internalUrlThePageOpensIsLoadedInTheWebScreen() {
        val page = open(android.app.Activity::class.java, Intent()).get()
        val webView = webViewOf(page)
        ChaynsUIActionFactory(webView).openInternalURL("http://localhost/news", "News", false, ShowInternalURL.TYPE.WEB, ShowInternalURL.ANIMATION.NONE, { }, false, false, false)
        val screen = open(WebActivity::class.java, shadowOf(page).nextStartedActivity).get()

        fun webViewIn(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }
        assertTrue(AppHost.runUntil(5_000) { AppHost.loadedUrl(webViewIn(screen.window.decorView))?.startsWith("http://localhost/news") == true })
        assertEquals("News", screen.supportActionBar?.title)
        // its wait cursor shows the asset endless_white.png
        assertEquals(48, screen.findViewById<android.widget.ProgressBar>(R.id.pbSlitteActivity).indeterminateDrawable.intrinsicWidth)
    }

    @Test
    fun albumScreenListsTheAlbumsImagesFromTheDatabaseAndOpensTheSliderOnTheTappedOne() {
        val images = (1..3).joinToString(",") { "{\"AlbumImageID\":$it,\"Position\":$it,\"Source\":\"http://localhost/$it.jpg\"}" }
        DBAlbumsManager.getInstance().addAlbum(JSONObject("{\"AlbumID\":7,\"Name\":\"Summer\",\"UpdatedTimestamp\":5,\"CreatedTimestamp\":9,\"Images\":[$images]}"), true)
        val album = DBAlbumsManager.getInstance().getAlbum(7)
        // parceled to the screen the album keeps its update time; sorted by creation time the newest comes first
        val parcel = android.os.Parcel.obtain().apply { album.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(5L, Album.CREATOR.createFromParcel(parcel).updatedTime)
        assertEquals(9L, listOf(Album().apply { createdTimestamp = 1 }, album).sortedWith(Album.AlbumComperator(Album.eAlbumSortTypes.CREATED_TIME)).first().createdTimestamp)
        val intent = Intent(app, PhotoAlbumImagesActivity::class.java).putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, album)
        val screen = open(PhotoAlbumImagesActivity::class.java, intent).get()

        val grid = screen.findViewById<GridView>(R.id.gvPhotoAlbumGallery)
        assertEquals(3, grid.adapter.count)
        grid.performItemClick(null, 1, 2)
        assertEquals(SliderNineActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
