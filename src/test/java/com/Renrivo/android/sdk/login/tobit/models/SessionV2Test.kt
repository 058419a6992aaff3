package com.Renrivo.android.sdk.login.tobit.models

import android.util.Base64
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.login.LoginServerStandIn

/** The session's rules: long token age, 429 back-off, JWT type check. */
@RunWith(RobolectricTestRunner::class)
class SessionV2Test {
    private lateinit var server: LoginServerStandIn
    private val session: SessionV2
        get() = LoginManager.getInstance(AppHost.app).tobitSession!!

    @Before
    fun setUp() {
        LoginManagerTest.trustLoginServer(true)
        server = LoginServerStandIn().start(443)
        LoginManagerTest.freshSession()
        LoginManager.getInstance(AppHost.app).openTobitSession("anna@example.org", "anna-secret")
        AppHost.runUntil(10_000) { session.sessionStatus == SessionStatus.LOGGED_IN }
    }

    @After
    fun tearDown() {
        session.logout()
        server.stop()
        LoginManagerTest.trustLoginServer(false)
    }

    @Test
    fun aLongTokenOlderThanADayIsRenewedBeforeTheShortToken() {
        val field = SessionV2::class.java.getDeclaredField("longTokenDate")
        field.isAccessible = true
        field.setLong(session, System.currentTimeMillis() - 25 * 3600 * 1000L)
        val before = server.requests.size

        session.forceRenewToken()
        AppHost.runUntil(10_000) { server.requests.drop(before).count { it.get("path").asString != "/v2/token/validate" } >= 2 }

        val paths = server.requests.drop(before).map { it.get("path").asString }.filter { it != "/v2/token/validate" }
        assertEquals(listOf("/v2/token/renew", "/v2/token"), paths)
    }

    @Test
    fun a429StopsRequestsUntilRetryAfter() {
        server.tooManyRequests(120)
        session.forceRenewToken()
        AppHost.runUntil(10_000) { Preferences.getPreference(AppHost.app, "TOO_MANY_REQUESTS_TIME", 0L) > 0 }
        val retryAt = Preferences.getPreference(AppHost.app, "TOO_MANY_REQUESTS_TIME", 0L)
        val tokenRequests = { server.requests.count { it.get("path").asString != "/v2/token/validate" } }
        val requests = tokenRequests()

        session.forceRenewToken()
        AppHost.runUntil(1_000) { false }

        assertTrue(retryAt > System.currentTimeMillis() + 60_000)
        assertEquals(requests, tokenRequests())
        assertEquals(SessionStatus.LOGGED_IN, session.sessionStatus)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aShortSessionNeedsAUserToken() {
        val payload = Base64.encodeToString("{\"type\":2,\"exp\":\"2099-01-01T00:00:00Z\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        session.openShortSession("e30.$payload.c2ln")
    }
}
