package com.Renrivo.android.helpers

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import com.Renrivo.android.slitte.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class SlitteURLHelperTest {

	private val app = RuntimeEnvironment.getApplication()

	@Test
	fun placeholderRules() {
		AppHost.startProviders() // the process start: the startup initializers give the managers their context
		Preferences.setPreference(app, "PREF_ACCOUNT_PRIVATE_PERSONID", "131-31313")
		val siteId = app.getString(R.string.site_id1) + "-" + app.getString(R.string.site_id2)
		val appName = URLEncoder.encode(app.getString(R.string.location_name), "UTF-8")

		// known placeholders in any case, unknown ones removed, the rest of the URL untouched
		assertEquals("https://tapp.example/?site=$siteId&loc=${app.resources.getInteger(R.integer.locationid)}&person=131-31313&os=Android&app=$appName&x=&pro=0#top",
			SlitteURLHelper.replaceURLParams("https://tapp.example/?site=##SiteID##&loc=##locationid##&person=##personid##&os=##OS##&app=##appname##&x=##unknown##&pro=##pro###top"))
		assertEquals(null, SlitteURLHelper.replaceURLParams(null))
	}
}
