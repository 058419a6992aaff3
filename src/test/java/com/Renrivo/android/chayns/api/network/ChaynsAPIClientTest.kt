package com.Renrivo.android.chayns.api.network

import com.Renrivo.android.chayns.api.models.PushSetting
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendStandIn

/**
 * The backend client against the loopback stand-in that the string chayns_api_URL points at: its error path
 * (the jobs run through SlitteDataService in SlitteDataServiceTest)
 */
@RunWith(RobolectricTestRunner::class)
class ChaynsAPIClientTest {

    private lateinit var backend: BackendStandIn

    @Before
    fun startBackend() {
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun client(token: String?) =
        ChaynsAPIClient(RuntimeEnvironment.getApplication(), false, false, token, "de", "test", " chayns")

    @Test
    fun backendErrorsGiveAnUnsuccessfulAnswer() {
        assertNull(client(null).user)
        assertFalse(client("unknown-token").user.isSuccess)
        assertFalse(client(null).getTapp(99).isSuccess)
        // A rejected save of push settings comes back as null, not as an unsuccessful answer.
        assertNull(client("unknown-token").saveUserPushSettings(listOf(PushSetting())))
    }
}
