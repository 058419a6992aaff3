package com.Renrivo.android.slitte.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slidernine.SliderNineActivity
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.KioskTappActivity
import com.Renrivo.android.slitte.OpenSourceInfoActivity
import com.Renrivo.android.slitte.PayByAppCardActivity
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.QRCodeUpdateServiceTest
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.SimpleWebActivity
import com.Renrivo.android.slitte.widget.WidgetProvider
import com.squareup.otto.Subscribe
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendStandIn

/** More screens, each opened the way the app opens it: mostly a call of the page the main screen shows. Each screen
 * has a class of its own below: a JVM of its own, as the app starts in a new process (several starts in one JVM leave
 * the app's static state behind). */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class MoreScreensTest {
    protected val app get() = AppHost.app
    protected lateinit var backend: BackendStandIn
    protected val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // a device starts each test's app in a new process: the site's data is fetched again, the app's singletons start empty
        SlitteDataConnector::class.java.declaredFields.filter { it.name.startsWith("last") }.forEach { it.isAccessible = true; it.setLong(null, 0) }
        ReflectionHelpers.setStaticField(SettingsManager::class.java, "INSTANCE", null)
        TabManager.getINSTANCE().clearInstance()
        ReflectionHelpers.setStaticField(BaseNavigationManager::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(SlitteApp::class.java, "m_appFromBackground", false)
        listOf("m_instance", "m_notificationInstance").forEach { ReflectionHelpers.setStaticField(EventBus::class.java, it, null) }
        SlitteActivity.isFirstStart = true
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
    }

    @After
    fun tearDown() {
        // Screens close in reverse order of opening. runCatching keeps one failing close from
        // skipping the rest and the backend stop.
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        AppHost.closeAll()
        backend.stop()
    }

    /** the app started from the launcher: the page of its first tapp, through whose bridge the calls come */
    protected fun mainPage(): WebView {
        val main = AppHost.launch() as SlitteActivity
        // The main page counts as ready only once the first tapp's web view has loaded an address.
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(main)) != null })
        return AppHost.visibleWebView(main)!!
    }

    /**
     * The main looper is idled so the work the call posts has run when this returns.
     */
    protected fun WebView.call(json: String) {
        (shadowOf(this).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** opens the screen the app started last */
    protected fun <T : Activity> nextScreen(type: Class<T>): T {
        var intent: Intent? = null
        // runUntil only returns a boolean, so the started intent is captured inside the lambda.
        // This waits up to 5 s.
        assertTrue(AppHost.runUntil(5_000) { shadowOf(app).nextStartedActivity?.also { intent = it } != null })
        assertEquals(type.name, intent!!.component!!.className)
        // The screen is built from the app's own intent and recorded so tearDown closes it.
        return Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()
    }

    /**
     * Depth-first search: the first WebView in the tree, or null when there is none.
     */
    protected fun webViewIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    /**
     * This is false if no web view has loaded an address with this prefix within 5 s.
     */
    protected fun Activity.shows(url: String) =
        AppHost.runUntil(5_000) { AppHost.loadedUrl(webViewIn(window.decorView))?.startsWith(url) == true }
}

class KioskScreenTest : MoreScreensTest() {
    @Test
    fun kioskTappThePageSetsIsSavedAsAppModeAndShownAlone() {
        mainPage().call("""{"action":95,"value":{"tappId":2,"show":true,"tappCount":3,"automaticClose":10}}""")

        val kiosk = nextScreen(KioskTappActivity::class.java)
        assertTrue(kiosk.shows("http://localhost:18580/files/imprint.html"))
        val settings = SlitteApp.getAppModeSettings()
        // isEnabled is mapped to 1 or 0 so all four values compare in one list.
        assertEquals(listOf(2, 3, 10, 1), listOf(settings.tappId, settings.tapCount, settings.automaticClose, if (settings.isEnabled) 1 else 0))
    }
}

class AlbumScreenTest : MoreScreensTest() {
    @Test
    fun albumThePageSelectsByNameShowsItsImagesAndTheSliderTheTappedOne() {
        val images = (1..3).joinToString(",") { "{\"AlbumImageID\":$it,\"Position\":$it,\"Name\":\"Photo $it\",\"Source\":\"http://localhost/$it.jpg\"}" }
        DBAlbumsManager.getInstance().addAlbum(JSONObject("{\"AlbumID\":7,\"Name\":\"Summer\",\"Images\":[$images]}"), true)
        mainPage().call("""{"action":3,"value":{"name":"Summer"}}""")

        val album = nextScreen(PhotoAlbumImagesActivity::class.java)
        val grid = album.findViewById<GridView>(R.id.gvPhotoAlbumGallery)
        assertEquals(3, grid.adapter.count)
        // Position 1 is the second of the three images, sorted by Position.
        grid.performItemClick(null, 1, 2)

        val slider = nextScreen(SliderNineActivity::class.java)
        val pager = slider.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(1, pager.currentItem)
        // instantiateItem returns the fragment the pager holds at position 1.
        val shown = pager.adapter!!.instantiateItem(pager, 1) as androidx.fragment.app.Fragment
        assertEquals("Photo 2", shown.requireView().findViewById<TextView>(R.id.tvImageTitle).text.toString())
    }
}

class IntercomScreenTest : MoreScreensTest() {
    @Test
    fun communicationViewThePageOpensShowsTheThreadWithItsHeader() {
        mainPage().call("""{"action":253,"value":{"viewId":"thread-1","url":"http://localhost:18580/files/contact.html","header":{"title":{"text":"Anna"}},"callback":"window.onClose"}}""")

        val thread = nextScreen(IntercomThreadActivity::class.java)
        assertTrue(thread.shows("http://localhost:18580/files/contact.html"))
        // The header title is set after the screen opens, so it is polled for up to 2 s.
        assertTrue(AppHost.runUntil(2_000) { thread.findViewById<TextView>(R.id.title)?.text?.toString() == "Anna" })
    }
}

class InternalUrlScreensTest : MoreScreensTest() {
    @Test
    fun internalUrlsThePageOpensExclusiveOrChaynsInternalShowTheirPage() {
        val page = mainPage()
        page.call("""{"action":31,"value":{"url":"http://localhost:18580/files/contact.html","title":"Contact","exclusive":true}}""")
        // With exclusive the page opens in ExclusiveActivity. With chaynsInternal it opens in
        // SimpleWebActivity under the given title.
        assertTrue(nextScreen(ExclusiveActivity::class.java).shows("http://localhost:18580/files/contact.html"))

        page.call("""{"action":31,"value":{"url":"http://localhost:18580/files/privacy.html","title":"Privacy","chaynsInternal":true}}""")
        val simple = nextScreen(SimpleWebActivity::class.java)
        assertTrue(simple.shows("http://localhost:18580/files/privacy.html"))
        assertEquals("Privacy", simple.supportActionBar?.title.toString())
    }
}

class OpenSourceScreenTest : MoreScreensTest() {
    @Test
    fun openSourceScreenThePageOpensShowsTheLicenceText() {
        mainPage().call("""{"action":183,"value":{"activity":2}}""")

        val screen = nextScreen(OpenSourceInfoActivity::class.java)
        // The licence text is the first child of the content view's first child.
        val text = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals(app.getString(R.string.details_to_opensource_projects), text.text.toString())
    }
}

class PayByAppCardScreenTest : MoreScreensTest() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappedQrWidgetShowsThePayByAppCardWithTheUsersCode() {
        val loginServer = LoginManagerTest.logIn("anna@example.org", "anna-secret")
        val widgets = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(widgets).createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // toList drains the queue before any service runs, so starts made by those runs are not
        // taken. generateSequence stops at the first null.
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == QRCodeUpdateService::class.java.name }
            .toList().forEach { Robolectric.buildService(QRCodeUpdateService::class.java, it).create().startCommand(0, 1) }
        assertTrue(AppHost.runUntil(10_000) { shadowOf(widgets).getViewFor(widgetId).findViewById<TextView>(R.id.tvQRCodeUserName).text.isNotEmpty() })

        // The click sends the widget's intent. The activity it starts is launched through AppHost.
        shadowOf(widgets).getViewFor(widgetId).findViewById<View>(R.id.llWidgetContainer).performClick()
        val card = AppHost.launch(shadowOf(app).nextStartedActivity)
        assertTrue(card is PayByAppCardActivity)
        assertEquals("Anna Berg", card.findViewById<TextView>(R.id.tvQRCodeUserName).text.toString())
        assertEquals("131-56789", QRCodeUpdateServiceTest.personInQrCode((card.findViewById<ImageView>(R.id.ivQRCodeWidget).drawable as BitmapDrawable).bitmap))
        loginServer.stop()
    }
}

class AppleSignInScreenTest : MoreScreensTest() {
    @Test
    fun appleSignInThePageAsksForInTheChaynsAppOpensApplesPageAndHandsOnTheCode() {
        val page = mainPage()
        // This is set after the main page loads and reset to null in finally.
        ReflectionHelpers.setStaticField(SlitteApp::class.java, "isChaynsAppCache", true) // only the chayns app signs in with Apple natively
        val codes = ArrayList<String?>()
        // Otto delivers only to @Subscribe methods of a registered object, so the events are
        // collected in codes.
        val listener = object {
            @Subscribe
            fun onApple(event: OnAppleLoggedInEvent) { codes.add(event.accessCode) }
        }
        EventBus.getInstance().register(listener)
        try {
            page.call("""{"action":160,"value":{"provider":7,"scope":["email"],"callback":"window.onLogin"}}""")
            val apple = nextScreen(AppleActivity::class.java)
            val web = apple.findViewById<WebView>(R.id.instaWebview)
            assertTrue(AppHost.loadedUrl(web)!!.startsWith("https://appleid.apple.com/auth/authorize?client_id="))

            // a page on another host carrying a code is no sign-in
            assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://other.example/?code=f4ke"))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyList<String>(), codes)

            // Apple's page redirects back with the authorization code
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://auth.app.example/v2/redirect/apple?code=c0de"))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("c0de"), codes)
            assertTrue(apple.isFinishing)
        } finally {
            EventBus.getInstance().unregister(listener)
            ReflectionHelpers.setStaticField(SlitteApp::class.java, "isChaynsAppCache", null)
        }
    }
}
