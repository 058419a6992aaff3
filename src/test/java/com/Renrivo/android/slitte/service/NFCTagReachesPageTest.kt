package com.Renrivo.android.slitte.service

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.service.NFCRecognitionCheckServiceTest.ShadowCardTechnology
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A card held to the device while the app runs reaches the tapp page that turned card recognition on, with its id.
 * Each app start has a class of its own below (a JVM of its own, as the app starts in a new process). */
@RunWith(AppRunner::class)
@Config(shadows = [ShadowCardTechnology::class])
abstract class NFCTagReachesPageTest {

	@get:Rule val site = SiteRule()

	@After
	fun tearDown() {
		// Ends any worker still checking a card.
		ShadowCardTechnology.cardPresent = false
	}
}

class NFCCardRecognitionPageTest : NFCTagReachesPageTest() {
	@Test
	fun cardIdReachesThePageUntilTheCardIsGone() {
		// The device has to report NFC for the app to turn card recognition on.
		shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
		ShadowNfcAdapter.setNfcHardwareExists(true)
		val activity = AppHost.launch() as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
		val webView = AppHost.visibleWebView(activity)!!
		(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface)
			.jsonCall("""{"action":93,"value":{"enabled":true,"vibrate":false,"interval":10,"callback":"window.onCard"}}""")
		shadowOf(Looper.getMainLooper()).idle()

		// while the page listens the main screen takes the tags (foreground dispatch): the system fills the tag into its
		// pending intent, which comes to the single-top main screen's onNewIntent
		val nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity))
		// Turning recognition on enables foreground dispatch for this activity.
		assertTrue(nfc.enabledActivity === activity)
		val id = byteArrayOf(0x5A, 0x3C, 0x11, 0x90.toByte(), 0x7E, 0x21, 0x04)
		val tag = Tag.createMockTag(id, intArrayOf(7), arrayOf(Bundle()), 0L) // NDEF_FORMATABLE
		ShadowCardTechnology.cardPresent = true
		// The tag goes in as the fill-in intent of the main screen's pending intent.
		nfc.intent.send(activity, 0, Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag))
		val tagIntent = shadowOf(AppHost.app).nextStartedActivity
		// The single-top flag makes the running main screen get the tag. The test runner does not
		// deliver it, so onNewIntent is called by hand.
		assertTrue(tagIntent.component?.className == SlitteActivity::class.java.name && tagIntent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
		ReflectionHelpers.callInstanceMethod<Any>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, tagIntent))
		// The sequence ends at null, so first throws when no NFCRecognitionCheckService was
		// started.
		val started = generateSequence { shadowOf(AppHost.app).nextStartedService }
			.first { it.component?.className == NFCRecognitionCheckService::class.java.name }
		val service = Robolectric.buildIntentService(NFCRecognitionCheckService::class.java, started).create().get()
		val worker = Thread { // the IntentService's worker
			ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, started))
		}.apply { start() }

		val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }
		// The 7-byte id 5A 3C 11 90 7E 21 04 reaches the page as "5A3C11907E2104".
		assertTrue(js(), AppHost.runUntil(10_000) { js().contains("window.onCard({\"retVal\":{\"rfid\":\"5A3C11907E2104\",\"connected\":true}") })
		ShadowCardTechnology.cardPresent = false // the card is taken away
		worker.join(10_000)
		assertTrue(js(), AppHost.runUntil(5_000) { js().contains("{\"rfid\":\"5A3C11907E2104\",\"connected\":false}") })

		// the page lets go: the main screen no longer takes the tags
		(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall("""{"action":93,"value":{"enabled":false}}""")
		shadowOf(Looper.getMainLooper()).idle()
		// Turning recognition off disables foreground dispatch for the same activity.
		assertTrue(nfc.disabledActivity === activity)
	}
}

class NFCRfidCallbackTest : NFCTagReachesPageTest() {
	@Test
	fun cardIdAnswersThePagesRfidCallback() {
		shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
		val activity = AppHost.launch() as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
		val webView = AppHost.visibleWebView(activity)!!
		(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface)
			.jsonCall("""{"action":38,"value":{"callback":"window.onRfid"}}""")
		shadowOf(Looper.getMainLooper()).idle()

		// the splash screen hands the card's id from the system's tag intent to the main screen
		ReflectionHelpers.callInstanceMethod<Any>(activity, "onNewIntent", ClassParameter.from(Intent::class.java,
			Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))))

		val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }
		// The bytes 04 A1 B2 C3 reach the page as "04A1B2C3".
		assertTrue(js(), AppHost.runUntil(5_000) { js().contains("window.onRfid(") && js().contains("\"nfcRFID\":\"04A1B2C3\"") })
	}
}

class NFCSiteViewCardTest : NFCTagReachesPageTest() {
	@Test
	fun siteViewsPageWithCardRecognitionGetsTheCardChecked() {
		shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
		val activity = AppHost.launch() as SlitteActivity
		val siteView = ChaynsLocationWebView(activity)
		(shadowOf(siteView).getJavascriptInterface("chaynsAppLocation") as ChaynsLocationCallsInterface)
			.jsonCall("""{"action":93,"value":{"enabled":true,"vibrate":false,"interval":77,"callback":"window.onCard"}}""")
		shadowOf(Looper.getMainLooper()).idle()

		val tagIntent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA1.toByte()))
		ReflectionHelpers.callInstanceMethod<Any>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, tagIntent))
		val started = generateSequence { shadowOf(AppHost.app).nextStartedService }
			.firstOrNull { it.getIntExtra(NFCRecognitionCheckService.INTENT_EXTRA_INTERVAL, 0) == 77 } // the site page's interval
		// The tag intent is passed to the service as the same object.
		assertTrue(started?.component?.className == NFCRecognitionCheckService::class.java.name
			&& started!!.getParcelableExtra<Intent>(NFCRecognitionCheckService.INTENT_EXTRA_NFC_DATA) === tagIntent)
	}
}
