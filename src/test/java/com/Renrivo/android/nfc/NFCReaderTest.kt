package com.Renrivo.android.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NFCReaderTest {

	private fun tag(action: String, id: ByteArray) = Intent(action).putExtra(NfcAdapter.EXTRA_ID, id)

	@Test
	fun chipIdRules() {
		val reader = NFCReader()
		// plain ids: upper case hex in their order
		assertEquals("04A1B2C3", reader.getDataFromIntent(tag(NfcAdapter.ACTION_TECH_DISCOVERED, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))))
		// 8 byte ids ending in E0 are reversed to 7 bytes
		assertEquals("07060504030201", reader.getDataFromIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 0xE0.toByte()))))
		// other 8 byte ids stay as they are
		assertEquals("0102030405060708", reader.getDataFromIntent(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))))
		// no NFC intent, no id
		assertNull(reader.getDataFromIntent(tag(Intent.ACTION_VIEW, byteArrayOf(1, 2))))
		assertNull(reader.getDataFromIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)))
	}
}
