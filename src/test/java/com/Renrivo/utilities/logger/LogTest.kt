package com.renrivo.utilities.logger

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/**
 * Log output reaching logcat (Robolectric's ShadowLog) and a Logstash endpoint served by a local
 * HttpServer.
 */
@RunWith(RobolectricTestRunner::class)
class LogTest {

	@Test
	fun logCallReachesLogcatWithItsData() {
		Log.w("LogTest", "door opened", LogData().add("lock", 7))
		val entry = ShadowLog.getLogsForTag("LogTest").single()
		assertEquals(android.util.Log.WARN, entry.type)
		// The message comes first, then a newline, then the LogData as JSON.
		assertTrue(entry.msg, entry.msg.startsWith("door opened\n{"))
		// The JSON is indented, with ": " between key and value.
		assertTrue(entry.msg, entry.msg.contains("\"lock\": 7"))
	}

	@Test
	fun levelsBelowTheMinimumAreDropped() {
		// minLogLevel is static. It is set back to V in finally so that other tests log every
		// level.
		Log.minLogLevel = Log.I
		try {
			Log.d("LogTest", "hidden")
			Log.e("LogTest", IllegalStateException("boom"), "shown")
		} finally {
			Log.minLogLevel = Log.V
		}
		val entry = ShadowLog.getLogsForTag("LogTest").single()
		// The throwable's text follows the message on its own line.
		assertTrue(entry.msg.startsWith("shown\njava.lang.IllegalStateException: boom"))
	}

	@Test
	fun logstashPostsTheEntryItBuilds() {
		val bodies = CopyOnWriteArrayList<String>()
		// Port 0 lets the system pick a free port, which the URL below reads back.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
			// A gzip body is unpacked before it is kept, so the asserts see plain JSON.
			val body = exchange.requestBody.readBytes()
			bodies += String(if (gzip) GZIPInputStream(body.inputStream()).readBytes() else body)
			// The Authorization header is stored among the bodies so that the last assert can find
			// it.
			bodies += exchange.requestHeaders.getFirst("Authorization")
			// The length 2 matches the "ok" written below.
			exchange.sendResponseHeaders(200, 2)
			exchange.responseBody.use { it.write("ok".toByteArray()) }
		}
		server.start()
		val logstash = LogstashLog(LogstashSettings("http://127.0.0.1:${server.address.port}/log", "Bearer k", "Slitte",
			identifier = "device-1", disableInitLog = true))
		try {
			logstash.log(Log.LogInstance.LogBundle(Log.E, 0, "Door", "jammed", null,
				LogstashData().setUserId(42).add("reason", "motor")))
			val deadline = System.currentTimeMillis() + 20_000
			// Sending can lag, so the loop runs the main looper and flushes until the entry
			// arrives or 20 s pass.
			while (bodies.none { it.contains("jammed") } && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle()
				logstash.flush()
				Thread.sleep(200)
			}
		} finally {
			logstash.close()
			server.stop(0)
		}
		val entry = bodies.first { it.contains("jammed") }
		// The 0 given to the bundle appears as the epoch in @logtime.
		assertTrue(entry, entry.startsWith("{\"@logtime\":\"1970-01-01T00:00:00.000Z\",\"log_type\":\"error\",\"level\":\"error\",\"section\":\"Door\""))
		assertTrue(entry, entry.contains(",\"message\":\"jammed\""))
		assertTrue(entry, entry.contains(",\"user_id\":42"))
		assertTrue(entry, entry.contains(",\"identifier\":\"device-1\""))
		// The LogstashData fields arrive as indented JSON inside a string, so their quotes are
		// escaped.
		assertTrue(entry, entry.contains("\\\"reason\\\": \\\"motor\\\""))
		assertTrue(bodies.contains("Bearer k"))
	}
}
