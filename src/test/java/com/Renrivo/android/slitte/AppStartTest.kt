package com.Renrivo.android.slitte

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

/** The app starts from the launcher intent (SlitteApp, its initializers, the splash screen) and reaches its main screen. */
@RunWith(RobolectricTestRunner::class)
// the JVM answers TLS, not Conscrypt: OkHttp (TobitLoginNetV2) meets a JDK trust manager
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
class AppStartTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        SlitteActivity.isFirstStart = true
    }

    @After
    fun tearDown() {
        AppHost.closeAll()
        backend.stop()
    }

    @Test
    fun launcherIntentReachesTheMainScreen() {
        val activity = AppHost.launch(AppHost.launcherIntent())
        assertTrue("main screen reached, not ${activity.javaClass.simpleName}", activity is SlitteActivity)
    }
}
