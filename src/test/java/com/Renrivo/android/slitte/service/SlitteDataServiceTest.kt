package com.Renrivo.android.slitte.service

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.service.SlitteDataService.DataIntentFactory
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendStandIn
import standin.login.LoginServerStandIn
import java.io.File
import java.nio.file.Files

/** The site's data from the backend stand-in, fetched by SlitteDataService from the intents the app starts. */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SlitteDataServiceTest {
    /**
     * This is a getter, so AppHost.app is read at each use, not once at construction.
     */
    private val app get() = AppHost.app
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        // a device starts each test's app in a new process: the app's static state starts empty
        SlitteDataConnector::class.java.declaredFields.filter { it.name.startsWith("last") }.forEach { it.isAccessible = true; it.setLong(null, 0) }
        // The manager is cleared so the next getINSTANCE does not hand back the previous test's
        // settings.
        ReflectionHelpers.setStaticField(SettingsManager::class.java, "INSTANCE", null)
        TabManager.getINSTANCE().clearInstance()
        SlitteActivity.isFirstStart = true
        // The backend is up before the app starts, so its startup requests are answered.
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
    }

    @After
    fun tearDown() {
        // Screens close before the backend stops.
        AppHost.closeAll()
        backend.stop()
    }

    /** runs the started services until [done] holds and their background work has ended */
    private fun settle(done: () -> Boolean) =
            assertTrue(AppHost.runUntil { done() && shadowOf(app).peekNextStartedService() == null && TaskExecutor.threadPoolExecutor.activeCount == 0 })

    @Test
    fun firstStartLoadsSiteSettingsSuffixesAndWebResourcesThatTheWebViewsServeOffline() {
        // SettingsManagerInitializer asked for the settings when the app started; the location settings start ResourceService
        val settings = SettingsManager.getINSTANCE(app)
        settle { settings.locationName == "Stand-in Site" && Preferences.exists(app, "PREF_WEBVIEW_RESOURCES") }
        // The default site data has two push types.
        assertEquals(2, settings.pushTypes.size)
        assertNotNull(Preferences.getPreference(app, "PREF_SETTINGS_DEVICE", null))

        // the main screen loads the tapps with their suffixes and registers the device (onResume)
        val activity = AppHost.launch() as SlitteActivity
        settle { TabManager.getINSTANCE().getTapp(1)?.suffix != null && backend.deviceTokens.isNotEmpty() }

        // its web view answers the resource's address from the local copy
        val webView = AppHost.visibleWebView(activity)!!
        // A null response, meaning no local copy, fails here with a NullPointerException.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, "https://static.example/js/chayns-api.js")
        assertEquals(File("stubs/backend/files/chayns-api.js").readText(), response.data.reader().readText())
    }

    @Test
    fun tappsAreTakenOnlyWhenMoreThanTwoComeAndTheirTimestampIsKept() {
        val tabs = TabManager.getINSTANCE()
        val before = tabs.timestamp
        backend.stop()
        // The default site data is cut to its first two tapps and served from a temp file on the
        // same port.
        val twoTapps = Files.createTempFile("site", ".json")
        val site = JsonParser.parseString(BackendStandIn.defaultSiteData().toFile().readText()).asJsonObject
        site.getAsJsonObject("tapps").getAsJsonArray("data").run { while (size() > 2) remove(size() - 1) }
        Files.write(twoTapps, site.toString().toByteArray())
        backend = BackendStandIn(twoTapps).start(BackendStandIn.PORT)
        app.startService(DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        settle { backend.requests.any { it.startsWith("GET Tapp") } }
        // With only two tapps the answer is dropped, so the kept timestamp stays unchanged.
        assertEquals(before, tabs.timestamp)

        backend.stop()
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        Thread.sleep(4_100) // SlitteDataConnector takes one tapps request in four seconds
        app.startService(DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        settle { tabs.timestamp == 1700000100 }
        assertTrue(tabs.tappsFlat.any { it.tappID == 3 })

        // the next process reads the kept timestamp
        tabs.clearInstance()
        assertEquals(1700000100, TabManager.getINSTANCE().timestamp)
    }

    @Test
    fun aLoggedInUsersPushSettingsAreSavedAndReadBack() {
        // Trust is switched back off in finally, so later tests keep the default.
        LoginManagerTest.trustLoginServer(true)
        val login = LoginServerStandIn().start(443)
        try {
            LoginManagerTest.freshSession()
            LoginManager.getInstance(app).openTobitSession("anna@example.org", "anna-secret")
            val settings = SettingsManager.getINSTANCE(app)
            // the login starts the user's data: the push settings the backend keeps for this person
            settle { settings.pushSettings.any { it.id == 1 && it.isSound } }

            // Setting 2 is saved and sent, then the local list is emptied, so the setting read
            // below can only come from the backend.
            settings.savePushSetting(PushSetting().apply { id = 2; isVibration = true })
            settings.sendPushSettings()
            settle { settings.isPushSaved }
            settings.saveUserPushSettings(ArrayList())

            app.startService(DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.UserSettings))
            settle { settings.pushSettings.any { it.id == 2 && it.isVibration } }
        } finally {
            // The finally block runs even when an assertion fails, so the session, server and
            // trust setting never leak into the next test.
            LoginManager.INSTANCE?.tobitSession?.logout()
            login.stop()
            LoginManagerTest.trustLoginServer(false)
        }
    }
}
