package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus
import com.Renrivo.android.slitte.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import standin.login.LoginServerStandIn

/**
 * Login through LoginManager against the login server stand-in (stubs/login-server, auth.app.example in
 * src/test/resources/hosts; its certificate is trusted through the JVM's trust store properties).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LoginManagerTest {
    private lateinit var server: LoginServerStandIn
    private val manager: LoginManager
        get() = LoginManager.getInstance(AppHost.app)

    @Before
    fun setUp() {
        trustLoginServer(true)
        server = LoginServerStandIn().start(443)
        freshSession()
    }

    @After
    fun tearDown() {
        manager.tobitSession?.logout()
        server.stop()
        trustLoginServer(false)
    }

    private fun logIn(alias: String, password: String) {
        manager.openTobitSession(alias, password)
        AppHost.runUntil(10_000) { manager.isLoggedIn || server.requests.isNotEmpty() && manager.tobitSession?.sessionStatus == SessionStatus.FORCE_LOGOUT }
    }

    @Test
    fun aliasAndPasswordOpenASessionOfThatPerson() {
        logIn("anna@example.org", "anna-secret")

        assertTrue(manager.isLoggedIn)
        assertEquals("131-56789", manager.personID)
        assertEquals("Anna", manager.tobitSession!!.shortTokenData!!.firstName)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        logIn("anna@example.org", "wrong")

        assertFalse(manager.isLoggedIn)
    }

    @Test
    fun renewGetsANewShortTokenAndA401LogsOut() {
        logIn("ben@example.org", "ben-secret")
        val firstToken = manager.webToken

        manager.renewWebToken(true)
        assertTrue(AppHost.runUntil(10_000) { manager.webToken != firstToken })
        assertNotEquals(firstToken, manager.webToken)

        server.revoke("142-11223")
        manager.renewWebToken(true)
        assertTrue(AppHost.runUntil(10_000) { !manager.isLoggedIn })
    }

    @Test
    fun aProviderSignInOpensTheLoginPageOfThatProvider() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        manager.authProviderLogin(activity, false, AuthProvidersLoginCall.AuthProvider.Twitter, null)

        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.contains("enforceLogin=Twitter"))
    }

    companion object {
        /** the session and the manager are process singletons: start each test from a new one for this app */
        fun freshSession() {
            LoginManager.INSTANCE?.tobitSession?.clearSession()
            LoginManager.INSTANCE = null
        }

        /** the JVM's trust store: the stand-in's certificate while the test runs */
        fun trustLoginServer(trust: Boolean) {
            val keys = mapOf("javax.net.ssl.trustStore" to "stubs/login-server/auth.app.example.p12",
                    "javax.net.ssl.trustStorePassword" to "standin", "javax.net.ssl.trustStoreType" to "PKCS12")
            keys.forEach { (key, value) -> if (trust) System.setProperty(key, value) else System.clearProperty(key) }
        }
    }
}
