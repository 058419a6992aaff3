package com.Renrivo.android.slitte.service

import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen widget shows the user's QR code and renews it. */
@RunWith(RobolectricTestRunner::class)
class QRCodeUpdateServiceTest {

	private val app = RuntimeEnvironment.getApplication()

	private fun runStartedUpdates() {
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: break
			if (intent.component?.className == QRCodeUpdateService::class.java.name) {
				Robolectric.buildService(QRCodeUpdateService::class.java, intent).create().startCommand(0, 1)
			}
		}
	}

	@Test
	fun widgetShowsTheUsersQrCodeAndRenewsIt() {
		Preferences.setPreference(app, "PREF_SAVED_USER_NAME", "Jane Doe")
		Preferences.setPreference(app, "PREF_ACCOUNT_PRIVATE_PERSONID", "131-31313")
		val widgetManager = AppWidgetManager.getInstance(app)
		val widgetId = shadowOf(widgetManager).createWidget(WidgetProvider::class.java, R.layout.widget_layout)

		runStartedUpdates()
		val deadline = System.currentTimeMillis() + 10_000
		var view = shadowOf(widgetManager).getViewFor(widgetId)
		while ((view.findViewById<TextView>(R.id.tvQRCodeUserName).text.isEmpty()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
			view = shadowOf(widgetManager).getViewFor(widgetId)
		}
		assertEquals("Jane Doe", view.findViewById<TextView>(R.id.tvQRCodeUserName).text.toString())
		val qr = (view.findViewById<ImageView>(R.id.ivQRCodeWidget).drawable as BitmapDrawable).bitmap
		assertEquals(400, qr.width)

		// the widget's alarm starts the update again
		WidgetProvider().onEnabled(app)
		val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
		assertEquals(WidgetProvider.QR_CODE_UPDATE_INTERVAL, alarm.interval)
		assertTrue(shadowOf(alarm.operation).isServiceIntent)
		assertEquals(QRCodeUpdateService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
	}
}
