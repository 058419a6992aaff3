package com.Renrivo.android.chayns.api.network

import com.Renrivo.android.chayns.api.models.PushSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendStandIn

/**
 * The backend client against the loopback stand-in that the string chayns_api_URL points at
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
    fun tappsAndSuffixesComeOnlyWhenTheStoredTimestampIsOlder() {
        val tapps = client(null).getTapps(0)
        assertTrue(tapps.isSuccess)
        assertEquals(3, tapps.data.size)
        assertEquals(0, client(null).getTapps(tapps.timestamp).data.size)
        assertEquals("imprint", client(null).getTapp(2).data.single().internalName)

        val suffixes = client(null).getTappSuffixes(0)
        assertEquals(1, suffixes.data.single().tappId)
        assertEquals(0, client(null).getTappSuffixes(suffixes.timestamp).data.size)
    }

    @Test
    fun loggedInUsersPushSettingsAreSavedAndReadBack() {
        val client = client("standin-user-token")
        assertEquals("Admins", client.user.data.uacGroups.single().name)

        val setting = PushSetting()
        setting.id = 2
        setting.isDisplay = true
        assertEquals(201, client.saveUserPushSettings(listOf(setting)).status)
        assertEquals(2, client.user.data.pushSettings.single().id)
    }

    @Test
    fun deviceTokenAndDevicePushSettingsReachTheBackend() {
        assertEquals(201, client(null).saveDeviceToken("token-1", null, true).status)
        assertEquals("token-1", backend.deviceTokens.single().get("deviceToken").asString)

        assertEquals(201, client(null).saveDevicePushSettings(listOf(PushSetting())).status)
        assertEquals(1, backend.devicePushSettings.size())
    }

    @Test
    fun backendErrorsGiveAnUnsuccessfulAnswer() {
        assertNull(client(null).user)
        assertFalse(client("unknown-token").user.isSuccess)
        assertFalse(client(null).getTapp(99).isSuccess)
        assertNull(client("unknown-token").saveUserPushSettings(listOf(PushSetting())))
    }
}
