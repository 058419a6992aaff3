package com.Renrivo.android.slitte.service

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CopyOnWriteArrayList

/** An NFC card held to the device: the service reports its id and, when the card is gone, that it is no longer there. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NFCRecognitionCheckServiceTest.ShadowCardTechnology::class])
class NFCRecognitionCheckServiceTest {

	/** The system's view of a card connection: connected while the card is held to the device. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	class ShadowCardTechnology {
		/**
		 * isConnected is true only while connected and the card is present. Clearing cardPresent
		 * takes the card away without calling close.
		 */
		private var connected = false
		@Implementation protected fun connect() { connected = true }
		@Implementation protected fun close() { connected = false }
		@Implementation protected fun isConnected(): Boolean = connected && cardPresent

		companion object {
			@Volatile var cardPresent = true
		}
	}

	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Events may be posted from the worker thread while the test reads the list.
	 */
	private val events = CopyOnWriteArrayList<OnNFCCardRecognitionEvent>()

	inner class Subscriber {
		@Subscribe fun onCard(event: OnNFCCardRecognitionEvent) { events += event }
	}

	@Test
	fun cardIdIsReportedUntilTheCardIsGone() {
		val id = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
		val tag = Tag.createMockTag(id, intArrayOf(7), arrayOf(Bundle()), 0L) // NDEF_FORMATABLE
		val nfcIntent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag)
		val intent = Intent(app, NFCRecognitionCheckService::class.java)
			.putExtra(NFCRecognitionCheckService.INTENT_EXTRA_NFC_DATA, nfcIntent)
			.putExtra(NFCRecognitionCheckService.INTENT_EXTRA_VIBRATE, false)
			.putExtra(NFCRecognitionCheckService.INTENT_EXTRA_INTERVAL, 10)
		val subscriber = Subscriber()
		EventBus.getInstance().register(subscriber)
		ShadowCardTechnology.cardPresent = true
		val service = Robolectric.buildIntentService(NFCRecognitionCheckService::class.java, intent).create().get()
		// onHandleIntent keeps running while the card is present, so it runs on a thread of its
		// own.
		val worker = Thread {
			ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent))
		}
		try {
			worker.start()
			val deadline = System.currentTimeMillis() + 10_000
			while (events.isEmpty() && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle()
				Thread.sleep(10)
			}
			ShadowCardTechnology.cardPresent = false // the card is taken away
			worker.join(10_000)
			// The worker ends only after the card is gone.
			assertFalse(worker.isAlive)
			shadowOf(Looper.getMainLooper()).idle()
		} finally {
			// Reset even on failure, so a left-over worker ends and no later test starts with a
			// card present.
			ShadowCardTechnology.cardPresent = false
			EventBus.getInstance().unregister(subscriber)
		}

		// The id is reported as uppercase hex of its bytes in order: 04 A1 B2 C3 gives "04A1B2C3".
		// There are exactly two events, first present and then gone.
		assertEquals(listOf("04A1B2C3" to true, "04A1B2C3" to false), events.map { it.rfid to it.isConnected })
	}
}
