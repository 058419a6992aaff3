package com.Renrivo.android.slitte.service

import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.R
import com.Renrivo.android.helpers.QRCodeValueGenerator
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.Renrivo.android.slitte.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The home screen widget shows the user's QR code and renews it. */
@RunWith(AppRunner::class)
class QRCodeUpdateServiceTest {

	private val app = RuntimeEnvironment.getApplication()

	/**
	 * Robolectric only records started services and runs none of them. This drains that queue,
	 * ending when it is empty, and runs each QRCodeUpdateService start by hand. Starts of other
	 * services are dropped.
	 */
	private fun runStartedUpdates() {
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: break
			if (intent.component?.className == QRCodeUpdateService::class.java.name) {
				Robolectric.buildService(QRCodeUpdateService::class.java, intent).create().startCommand(0, 1)
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	fun widgetShowsTheUsersQrCodeAndRenewsIt() {
		val loginServer = LoginManagerTest.logIn("ben@example.org", "ben-secret")
		val widgetManager = AppWidgetManager.getInstance(app)
		val widgetId = shadowOf(widgetManager).createWidget(WidgetProvider::class.java, R.layout.widget_layout)

		runStartedUpdates()
		// The update finishes in the background. The view is re-read after each main-looper idle
		// and a 20 ms pause until the user name shows, for at most 10 s.
		val deadline = System.currentTimeMillis() + 10_000
		var view = shadowOf(widgetManager).getViewFor(widgetId)
		while ((view.findViewById<TextView>(R.id.tvQRCodeUserName).text.isEmpty()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
			view = shadowOf(widgetManager).getViewFor(widgetId)
		}
		assertEquals("Ben Kurz", view.findViewById<TextView>(R.id.tvQRCodeUserName).text.toString())
		val qr = (view.findViewById<ImageView>(R.id.ivQRCodeWidget).drawable as BitmapDrawable).bitmap
		assertEquals(400, qr.width)
		assertEquals("142-11223", personInQrCode(qr))

		// the widget's alarm starts the update again
		WidgetProvider().onEnabled(app)
		// The !! fails the test when onEnabled schedules no alarm.
		val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
		assertEquals(WidgetProvider.QR_CODE_UPDATE_INTERVAL, alarm.interval)
		assertTrue(shadowOf(alarm.operation).isServiceIntent)
		assertEquals(QRCodeUpdateService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
		loginServer.stop()
	}

	companion object {
		/** the person id of the account QR code [qr], as a scanner reads it */
		fun personInQrCode(qr: Bitmap): String? {
			// With a stride equal to the width, getPixels copies every row in order as ARGB ints,
			// the layout RGBLuminanceSource reads.
			val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
			// decode throws when no code is found, so an unreadable bitmap fails the test here.
			val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
			// PersonID is read only after the account value has decoded with state OK.
			return QRCodeValueGenerator().also { assertEquals(QRCodeValueGenerator.DESERILAZIONSTATE.OK, it.decodeForAccount(text)) }.PersonID
		}
	}
}
