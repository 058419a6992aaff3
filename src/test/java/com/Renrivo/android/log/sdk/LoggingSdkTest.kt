package com.Renrivo.android.log.sdk

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.log.sdk.logModels.LogModel
import com.Renrivo.android.slitte.manager.LoggingManager
import com.renrivo.utilities.logger.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.log.LogServerStandIn
import javax.net.ssl.HttpsURLConnection

/** The app's warnings reach the log server (stand-in on logs.example, see src/test/resources/hosts). */
@RunWith(RobolectricTestRunner::class)
class LoggingSdkTest {

	private val app = RuntimeEnvironment.getApplication()
	private lateinit var server: LogServerStandIn

	@Before
	fun setUp() {
		server = LogServerStandIn().start(443)
		HttpsURLConnection.setDefaultSSLSocketFactory(LogServerStandIn.trustingSslContext().socketFactory)
		LoggingManager.getINSTANCE(app)
	}

	@After
	fun tearDown() {
		server.stop()
	}

	/** runs the LoggingService intents the app started */
	private fun runLoggingService() {
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: break
			if (intent.component?.className == LoggingService::class.java.name) {
				Robolectric.buildIntentService(LoggingService::class.java, intent).create().startCommand(0, 1)
			}
		}
		val deadline = System.currentTimeMillis() + 10_000
		while (server.logs.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(50)
		}
	}

	@Test
	fun appWarningReachesTheLogServer() {
		Log.w("Door", "jammed")
		Log.d("Door", "not sent")
		Log.flush()
		runLoggingService()

		val entries = server.logs.map { it.asJsonObject }.filter { it["message"].asString.startsWith("Door: ") }
		assertEquals(entries.toString(), 1, entries.size)
		assertEquals("Door: jammed", entries[0]["message"].asString)
		assertEquals(LogLevel.WARNING.value, entries[0]["level"].asInt)
		assertEquals("apps", entries[0]["team"].asString)
		assertTrue(server.apiKeys.all { it!!.matches(Regex("[0-9a-f]{32}")) })
	}

	@Test
	fun entriesSavedWhileUnsentGoWithTheNextSending() {
		val entry = LogModel(Any::class.java, LogLevel.ERROR)
		entry.setMessage("saved before")
		TobitLogger.getTracker().send(entry)
		TobitLogger.getTracker().save(app)

		LoggingService.Builder.start(app)
		runLoggingService()

		val messages = server.logs.map { it.asJsonObject["message"].asString }
		assertTrue(messages.toString(), messages.contains("saved before"))
	}

	@Test
	fun loggingSwitchedOffAndOnAgainSendsWarningsAgain() {
		TobitLogger.allowLogging(false)
		TobitLogger.allowLogging(true)
		Log.w("Door", "jammed again")
		Log.flush()
		runLoggingService()

		assertEquals(listOf("Door: jammed again"), server.logs.map { it.asJsonObject["message"].asString }.filter { it.startsWith("Door: ") })
	}
}
