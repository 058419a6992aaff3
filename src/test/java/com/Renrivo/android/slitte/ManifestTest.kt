package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {

	private val splash = "com.Renrivo.android.slitte.SlitteSplashScreenActivity"

	@Test
	fun launcherIntentOpensTheSplashScreen() {
		val app = RuntimeEnvironment.getApplication()
		val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
		// Comparing the whole list makes the splash screen the only launcher activity, not just
		// the preferred one.
		assertEquals(listOf(splash), app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name })
		assertEquals(splash, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
	}

	@Test
	fun chaynsLinksOfTheSiteOpenTheSplashScreen() {
		val app = RuntimeEnvironment.getApplication()
		// The scheme is built from the build's site id resources, so the test follows whichever
		// site the build is for.
		val scheme = "chayns-" + app.getString(R.string.site_id1) + "-" + app.getString(R.string.site_id2)
		for (link in listOf("$scheme://selectTapp?id=1", "https://chayns.cc/123")) {
			val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
			// The link is the failure message, naming which of the two links did not resolve.
			assertEquals(link, splash, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
		}
	}
}
