package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.ForceLoginActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import standin.backend.BackendStandIn
import standin.login.LoginServerStandIn
import java.net.URL
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/**
 * Login as the app runs it, against the login server stand-in (stubs/login-server, auth.app.example and
 * auth.chayns.net in src/test/resources/hosts; its certificate trusted through the JVM's trust store properties)
 * and the backend stand-in with a site that forces login and names its login page. Each app start has a class of its
 * own below (a JVM of its own, as the app starts in a new process).
 */
@RunWith(com.Renrivo.android.slitte.AppRunner::class)
abstract class LoginManagerTest {
    protected lateinit var server: LoginServerStandIn
    private lateinit var backend: BackendStandIn
    private val controllers = ArrayList<ActivityController<*>>()
    protected val manager: LoginManager
        get() = LoginManager.getInstance(AppHost.app)

    /** the backend stand-in serves the site, whose settings the app has from an earlier start */
    protected fun start(forceLogin: Boolean) {
        val site = site(forceLogin)
        backend = BackendStandIn(site).start(BackendStandIn.PORT)
        val settings = JsonParser.parseString(String(Files.readAllBytes(site))).asJsonObject.get("locationSettings")
        SettingsManager.getINSTANCE(AppHost.app).saveLocationSettingsResponse(
                Gson().fromJson("""{"success":true,"data":$settings}""", LocationSettingsResponse::class.java))
        SlitteActivity.isFirstStart = true
    }

    @Before
    fun setUp() {
        trustLoginServer(true)
        server = LoginServerStandIn().start(443)
        freshSession()
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        AppHost.closeAll()
        manager.tobitSession?.logout()
        backend.stop()
        server.stop()
        trustLoginServer(false)
    }

    /** builds the activity the app started last and follows it */
    protected fun follow(): Activity {
        var next: Intent? = null
        assertTrue(AppHost.runUntil(5_000) { shadowOf(AppHost.app).nextStartedActivity?.also { next = it } != null })
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, next).setup().also { controllers.add(it) }.get()
    }

    protected fun webView(activity: FragmentActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().first().webView

    /** the page's call through the web view's chaynsApp bridge */
    protected fun page(webView: WebView?, json: String) {
        val field = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
        field.isAccessible = true
        val bridge = (field.get(shadowOf(webView!!)) as Map<*, *>)["chaynsApp"]!!
        bridge.javaClass.getMethod("jsonCall", String::class.java).invoke(bridge, json)
        AppHost.runUntil(500) { false }
    }

    protected fun loginPage(): TobitLoginActivity {
        val startLogin = AppHost.launch()
        assertTrue(startLogin.javaClass.simpleName, startLogin is StartLoginActivity)
        AppHost.touch(startLogin, startLogin.findViewById<Button>(R.id.btnNext))
        return follow() as TobitLoginActivity
    }

    /** the main screen of the site without forced login, with its page */
    protected fun mainScreen(): SlitteActivity {
        start(forceLogin = false)
        val main = AppHost.launch() as SlitteActivity
        AppHost.runUntil { AppHost.visibleWebView(main) != null }
        return main
    }

    protected fun tokenRequests() = server.requests.count { it.get("path").asString != "/v2/token/validate" }

    /** the system hands the login page's return link to the splash, which forwards it to the main screen */
    protected fun returnLink(main: SlitteActivity, token: String) {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("chayns-12345-67890://login?accessToken=$token")).setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name)
        controllers.add(Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, link).setup())
        var forwarded: Intent? = null
        assertTrue(AppHost.runUntil(5_000) { shadowOf(AppHost.app).nextStartedActivity?.also { forwarded = it } != null })
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, forwarded)
    }

    companion object {
        /** the stand-in's site data with login forced or not and the site's login page */
        private fun site(forceLogin: Boolean): java.nio.file.Path {
            val data = JsonParser.parseString(String(Files.readAllBytes(BackendStandIn.defaultSiteData()))).asJsonObject
            data.getAsJsonObject("locationSettings").addProperty("forceLogin", forceLogin)
            data.getAsJsonObject("locationSettings").add("fbPermissions", JsonArray())
            data.getAsJsonObject("locationSettings").addProperty("loginDialogUrl", "http://localhost:18580/files/login.html?siteId=##siteid##")
            val dir = Files.createTempDirectory("site")
            Files.createSymbolicLink(dir.resolve("files"), BackendStandIn.defaultSiteData().toAbsolutePath().parent.resolve("files"))
            return Files.write(dir.resolve("site-data.json"), data.toString().toByteArray())
        }

        /** the session and the manager are process singletons: start each test from a new one for this app */
        fun freshSession() {
            LoginManager.INSTANCE?.tobitSession?.clearSession()
            LoginManager.INSTANCE = null
            LoginManager.getInstance(AppHost.app) // the new manager keeps this app's context, not an earlier test's
        }

        /** signs [alias] in at the login stand-in (its certificate trusted) and returns the stand-in, to be stopped */
        fun logIn(alias: String, password: String): LoginServerStandIn {
            trustLoginServer(true)
            val server = LoginServerStandIn().start(443)
            freshSession()
            LoginManager.getInstance().openTobitSession(alias, password)
            assertTrue(AppHost.runUntil(10_000) { LoginManager.getInstance().isLoggedIn })
            return server
        }

        /** the JVM's trust store: the stand-in's certificate while the test runs */
        fun trustLoginServer(trust: Boolean) {
            val keys = mapOf("javax.net.ssl.trustStore" to "stubs/login-server/auth.app.example.p12",
                    "javax.net.ssl.trustStorePassword" to "standin", "javax.net.ssl.trustStoreType" to "PKCS12")
            keys.forEach { (key, value) -> if (trust) System.setProperty(key, value) else System.clearProperty(key) }
        }
    }
}

class ForcedLoginPageTest : LoginManagerTest() {
    @Test
    fun forcedLoginWithAliasAndPasswordThroughTheLoginPageRefusesAWrongPassword() {
        start(forceLogin = true)
        val loginPage = webView(loginPage())
        val before = tokenRequests()

        page(loginPage, """{"action":54,"value":{"tid":"","tkey":"anna@example.org","params":"wrong"}}""")
        assertTrue(AppHost.runUntil(10_000) { tokenRequests() > before && manager.tobitSession?.alias == null })
        assertFalse(manager.isLoggedIn)
        AppHost.runUntil(2_000) { false } // the logout's token invalidation (a background task) ends

        page(loginPage, """{"action":54,"value":{"tid":"","tkey":"anna@example.org","params":"anna-secret"}}""")
        assertTrue(AppHost.runUntil(10_000) { manager.isLoggedIn })
        assertEquals("131-56789", manager.personID)
        assertTrue(follow() is SlitteActivity)
    }
}

class ForcedLoginLogoutTest : LoginManagerTest() {
    @Test
    fun thePageLogsOutAndTheForcedLoginScreenComesBack() {
        start(forceLogin = true)
        page(webView(loginPage()), """{"action":54,"value":{"tid":"","tkey":"ben@example.org","params":"ben-secret"}}""")
        assertTrue(AppHost.runUntil(10_000) { manager.isLoggedIn })
        val main = follow() as SlitteActivity
        AppHost.runUntil { AppHost.visibleWebView(main) != null }
        assertEquals("p=142-11223", SlitteURLHelper.replaceURLParams("p=##personid##"))

        page(AppHost.visibleWebView(main), """{"action":56,"value":{"logoutUser":true}}""")

        assertFalse(manager.isLoggedIn)
        assertEquals("p=", SlitteURLHelper.replaceURLParams("p=##personid##"))
        assertEquals(null, manager.tobitSession!!.longToken)
        assertTrue(follow() is ForceLoginActivity)
    }
}

class TokenRenewTest : LoginManagerTest() {
    @Test
    fun theTokenIsRenewedInTheBackgroundUntilA401ForcesLogout() {
        start(forceLogin = false)
        manager.openTobitSession("ben@example.org", "ben-secret")
        assertTrue(AppHost.runUntil(10_000) { manager.isLoggedIn })
        val firstToken = manager.webToken

        // as SlitteApp does when the app comes to the foreground (ProcessLifecycleOwner's ON_START, which this host
        // gives only the first app of the JVM): the token is validated and the renew loop starts
        manager.checkTokenRenew()
        assertTrue(AppHost.runUntil(15_000) { manager.webToken != firstToken })

        server.revoke("142-11223")
        assertTrue(AppHost.runUntil(15_000) { !manager.isLoggedIn })
    }
}

class PageLoginCallsTest : LoginManagerTest() {
    @Test
    fun aPagesLoginCallsOpenTheSitesLoginPageAndTheProvidersOne() {
        val page = AppHost.visibleWebView(mainScreen())

        page(page, """{"action":52,"value":{"callback":"window.onLogin"}}""")
        val loginPage = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, loginPage.action)
        assertTrue(loginPage.dataString, loginPage.dataString!!.startsWith("http://localhost:18580/files/login.html"))

        page(page, """{"action":160,"value":{"provider":5,"callback":"window.onProvider"}}""")
        val providerPage = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, providerPage.action)
        assertTrue(providerPage.dataString, providerPage.dataString!!.contains("enforceLogin=Twitter"))
    }
}

/** the host's web view keeping every script the app evaluates in the page (a later one may follow the answer at once) */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

@Config(shadows = [ScriptsWebView::class])
class LoginReturnLinkTest : LoginManagerTest() {
    @Test
    fun theLoginPagesReturnLinkLogsInWithATokenTheServerAccepts() {
        val main = mainScreen()
        val page = AppHost.visibleWebView(main)!!
        page(page, """{"action":52,"value":{"callback":"window.onLogin"}}""")

        returnLink(main, "refused")
        assertTrue(AppHost.runUntil(10_000) { server.requests.any { it.get("bearer")?.takeUnless { b -> b.isJsonNull }?.asString == "refused" } })
        AppHost.runUntil(1_000) { false }
        assertFalse(manager.isLoggedIn)

        // the login page got the user's token from the login server
        val token = with(URL("https://auth.app.example/v2/token").openConnection() as HttpsURLConnection) {
            sslSocketFactory = LoginServerStandIn.trustingSslContext().socketFactory
            doOutput = true
            outputStream.write("""{"tokenType":2,"alias":"anna@example.org","password":"anna-secret"}""".toByteArray())
            JsonParser.parseString(inputStream.reader().readText()).asJsonObject.get("token").asString
        }
        server.setShortTokenSeconds(2 * 3600) // the app renews a short token an hour before it expires: not while the test compares the page's answer with it
        returnLink(main, token)
        assertTrue(AppHost.runUntil(10_000) { manager.isLoggedIn })
        assertEquals("131-56789", manager.personID)
        val scripts = Shadow.extract<ScriptsWebView>(page).scripts
        assertTrue(scripts.toString(), AppHost.runUntil(10_000) { scripts.any { it.startsWith("if (window.onLogin ") && it.contains("\"tobitAccessToken\":\"${manager.webToken}\"") } })
    }
}
