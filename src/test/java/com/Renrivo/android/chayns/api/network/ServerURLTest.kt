package com.Renrivo.android.chayns.api.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.R

@RunWith(RobolectricTestRunner::class)
class ServerURLTest {

	@Test
	fun apiAddressComesFromThePinnedStrings() {
		val app = RuntimeEnvironment.getApplication()
		assertEquals("http://localhost:18580/api/v4/", ServerURL.getAPIURL(app, "chayns", 4, false))
		assertEquals(app.getString(R.string.chayns_api_URL, "chayns", 4), ServerURL.getAPIURL(app, "chayns", 4, false))
		assertEquals(app.getString(R.string.chayns_api_URL_DEBUG, "chayns", 4), ServerURL.getAPIURL(app, "chayns", 4, true))
	}
}
