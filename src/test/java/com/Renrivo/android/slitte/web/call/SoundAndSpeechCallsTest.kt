package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.ChaynsWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The page's speech call, through the bridge to TextToSpeechManager (its sound call: BridgeJobsTest). */
@RunWith(AppRunner::class)
class SoundAndSpeechCallsTest {

	private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	private val webView = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)
		.also { activity.setContentView(it) }

	/**
	 * The bridge is looked up under the name "chaynsApp" that the web view registers. Idling the
	 * main looper afterwards runs the work the call posts, so the asserts see its result.
	 */
	private fun page(json: String) {
		(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
		shadowOf(Looper.getMainLooper()).idle()
	}

	@Test
	fun textToSpeechSpeaksThePagesTextInItsLanguage() {
		page("""{"action":83,"value":{"text":"Your table is ready","language":"en"}}""")
		val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
		// Nothing is spoken until this init callback reports SUCCESS.
		speech.onInitListener.onInit(TextToSpeech.SUCCESS) // the device's speech engine is ready
		assertEquals("Your table is ready", speech.lastSpokenText)
		assertEquals("en", speech.currentLanguage?.language)
		// QUEUE_ADD places the text after any earlier speech instead of cutting it off.
		assertEquals(TextToSpeech.QUEUE_ADD, speech.queueMode)
	}
}
