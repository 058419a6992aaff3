package com.Renrivo.android.FTL.next

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.FTL.FTL_EVENT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/** The FTL goal sensor on a recorded microphone signal: quiet noise first (calibration), then the goal tones. */
@RunWith(RobolectricTestRunner::class)
class FTLManagerTest {

	/**
	 * Written by the listener and read while polling; copy-on-write lets both happen at once.
	 */
	private val events = CopyOnWriteArrayList<FTL_EVENT>()

	private val listener = object : OnFTLEventListener {
		override fun onEvent(event: FTL_EVENT) {
			events += event
		}

		override fun onVolumeEvent(volumeEvent: FTL_EVENT, volume: Int) {}
	}

	/** plays back a recording: [tones] (frequency, milliseconds) one after the other, measured from the first read */
	private fun record(vararg tones: Pair<Int, Long>) {
		// Set on the first read, so tone durations count from when recording starts, not from
		// setup.
		var start = 0L
		var phase = 0.0
		var noise = 7
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
				if (start == 0L) start = System.currentTimeMillis()
				var elapsed = System.currentTimeMillis() - start
				var frequency = 0
				// Consumes each tone's duration in turn; past the last tone, frequency stays 0,
				// which gives noise.
				for ((f, duration) in tones) {
					if (elapsed < duration) { frequency = f; break }
					elapsed -= duration
				}
				for (i in 0 until sizeInShorts) {
					if (frequency == 0) {
						noise = (noise * 1103515245 + 12345) and 0x7fffffff
						// Fixed seed, so the noise repeats from run to run; samples lie in
						// -200..199.
						audioData[offsetInShorts + i] = (noise % 400 - 200).toShort()
					} else {
						// Phase carries over between reads, so a tone continues without jumps; the
						// step assumes 44100 samples per second.
						audioData[offsetInShorts + i] = (20000 * sin(phase)).toInt().toShort()
						phase += 2 * PI * frequency / 44100.0
					}
				}
				try {
					// About 20 ms per read keeps elapsed time advancing while the manager reads.
					Thread.sleep(20)
				} catch (e: InterruptedException) {
					Thread.currentThread().interrupt()
				}
				return sizeInShorts
			}
		})
	}

	private fun startWithHeadset() {
		val context = RuntimeEnvironment.getApplication()
		FTLManager.getINSTANCE().start(context, listener)
		// state 1 reports a plugged headset.
		context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
		shadowOf(Looper.getMainLooper()).idle()
	}

	private fun awaitEvent(event: FTL_EVENT) {
		// Waits up to 15 s without failing; the assertions after it decide.
		val deadline = System.currentTimeMillis() + 15_000
		while (!events.contains(event) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(50)
		}
	}

	@After
	fun tearDown() {
		FTLManager.getINSTANCE().stop()
		ShadowAudioRecord.clearSource()
	}

	@Test
	fun goalToneAfterCalibrationIsReportedAsLeftGoal() {
		record(0 to 3000L, FTLManager.FREQUENCY_LEFT to 60_000L)
		startWithHeadset()
		awaitEvent(FTL_EVENT.FTL_EVENT_LEFT_SIDE)

		assertEquals(FTL_EVENT.FTL_HEADSET_FOUND, events.first())
		assertTrue(events.toString(), events.contains(FTL_EVENT.FTL_EVENT_LEFT_SIDE))
		// calibrated on the quiet part: the noise itself was no goal and no failed frequency
		assertEquals(events.toString(), listOf(FTL_EVENT.FTL_HEADSET_FOUND, FTL_EVENT.FTL_EVENT_LEFT_SIDE), events.distinct())
	}

	@Test
	fun frequencyBandsDecideTheSideAndOthersFail() {
		// after calibration the right goal tone, then a tone outside both bands
		record(0 to 3000L, FTLManager.FREQUENCY_RIGHT to 2500L, 3000 to 60_000L)
		startWithHeadset()
		awaitEvent(FTL_EVENT.FTL_EVENT_FAILED)

		// events[1] is the first event after FTL_HEADSET_FOUND.
		assertEquals(events.toString(), FTL_EVENT.FTL_EVENT_RIGHT_SIDE, events[1])
		assertTrue(events.toString(), events.contains(FTL_EVENT.FTL_EVENT_FAILED))
		assertTrue(events.toString(), !events.contains(FTL_EVENT.FTL_EVENT_LEFT_SIDE))
	}
}
