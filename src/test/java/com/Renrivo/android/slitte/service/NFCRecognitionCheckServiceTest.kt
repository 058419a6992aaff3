package com.Renrivo.android.slitte.service

import android.app.Application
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CopyOnWriteArrayList

/** An NFC card held to the device: the service reports its id and, when the card is gone, that it is no longer there. */
@RunWith(RobolectricTestRunner::class)
class NFCRecognitionCheckServiceTest {

	private val app = RuntimeEnvironment.getApplication()
	private val events = CopyOnWriteArrayList<OnNFCCardRecognitionEvent>()

	inner class Subscriber {
		@Subscribe fun onCard(event: OnNFCCardRecognitionEvent) { events += event }
	}

	@Test
	fun cardIdIsReported() {
		val id = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
		// NDEF_FORMATABLE (7): a card the system reports without a connection behind it
		val tag = Tag.createMockTag(id, intArrayOf(7), arrayOf(Bundle()), 0L)
		val nfcIntent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag)
		val intent = Intent(app, NFCRecognitionCheckService::class.java)
			.putExtra(NFCRecognitionCheckService.INTENT_EXTRA_NFC_DATA, nfcIntent)
			.putExtra(NFCRecognitionCheckService.INTENT_EXTRA_VIBRATE, false)
		val subscriber = Subscriber()
		EventBus.getInstance().register(subscriber)
		try {
			val service = Robolectric.buildIntentService(NFCRecognitionCheckService::class.java, intent).create().get()
			ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent))
			shadowOf(Looper.getMainLooper()).idle()
		} finally {
			EventBus.getInstance().unregister(subscriber)
		}

		val event = events.single()
		assertEquals("04A1B2C3", event.rfid)
		assertEquals(false, event.isConnected)
	}
}
