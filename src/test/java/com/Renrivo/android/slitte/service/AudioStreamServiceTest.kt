package com.Renrivo.android.slitte.service

import android.app.Activity
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendStandIn
import standin.radio.RadioStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The page's radio stream, given as playlist: its first stream fails, the next one plays; stopping the service ends it. */
@RunWith(AppRunner::class)
class AudioStreamServiceTest {

	private val app = RuntimeEnvironment.getApplication()
	private val radio = RadioStandIn().start()
	private val events = CopyOnWriteArrayList<OnAudioStreamStatusChangedEvent>()

	inner class Subscriber {
		@Subscribe fun onStatus(event: OnAudioStreamStatusChangedEvent) { events += event }
	}

	private val subscriber = Subscriber()

	@After
	fun tearDown() {
		runCatching { EventBus.getInstance().unregister(subscriber) }
		radio.stop()
	}

	@Test
	fun playlistStreamPlaysTheNextStreamWhenOneFails() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.url("/down.mp3")), ShadowMediaPlayer.MediaInfo(600_000, 0).apply {
			scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004) // the shadow fires events after the start position only
		})
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.url("/live.mp3")), ShadowMediaPlayer.MediaInfo(600_000, 0))
		EventBus.getInstance().register(subscriber)

		// the page names its stream and starts it
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val calls = ChaynsCallsImpl(BaseChaynsWebView(activity).also { activity.setContentView(it) }, activity, null, null)
		val page = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsAudioFactory(calls))), calls)
		page.jsonCall("""{"action":22,"value":{"url":"${radio.url("/live.m3u")}","defaultStream":false,"visible":true}}""")
		page.jsonCall("""{"action":24,"value":{"play":true}}""")
		shadowOf(Looper.getMainLooper()).idle()
		val play = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == AudioStreamService::class.java.name }
		val controller = Robolectric.buildService(AudioStreamService::class.java, play).create().startCommand(0, 1)

		val deadline = System.currentTimeMillis() + 10_000
		fun playing() = ReflectionHelpers.getField<MediaPlayer?>(controller.get(), "m_mediaPlayer")
			?.let { shadowOf(it).dataSource == DataSource.toDataSource(radio.url("/live.mp3")) && it.isPlaying } == true
		while (!playing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
			Thread.sleep(20)
		}

		assertEquals(listOf("/live.m3u"), radio.requests)
		assertTrue(events.map { it.status }.toString(), playing())
		assertEquals(GetRadioInfoCall.PLAY_TYPE.PLAYING.value, events.last().status)

		// a call took the audio focus for a moment and gives it back: the stream goes on in its one player
		val player = ReflectionHelpers.getField<MediaPlayer>(controller.get(), "m_mediaPlayer")
		shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
		shadowOf(Looper.getMainLooper()).idle()
		assertSame(player, ReflectionHelpers.getField<MediaPlayer>(controller.get(), "m_mediaPlayer"))
		assertTrue(player.isPlaying)

		controller.destroy()
		assertEquals(GetRadioInfoCall.PLAY_TYPE.PLAY_STOP.value, events.last().status)
	}

	@Test
	fun pageHearsTheStreamsStateAndStopsThePlayingStream() {
		val backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
		try {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.url("/live.mp3")), ShadowMediaPlayer.MediaInfo(600_000, 0))
			val activity = AppHost.launch() as SlitteActivity
			assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
			val webView = AppHost.visibleWebView(activity)!!
			val service = Robolectric.buildService(AudioStreamService::class.java).create()
			fun page(json: String) {
				(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
				shadowOf(Looper.getMainLooper()).idle()
				generateSequence { shadowOf(app).nextStartedService } // the intents the page's calls gave the stream
					.filter { it.component?.className == AudioStreamService::class.java.name }.forEach { service.withIntent(it).startCommand(0, 1) }
			}
			val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }

			// the page names its stream, listens to the radio info and plays
			page("""{"action":22,"value":{"url":"${radio.url("/live.mp3")}","defaultStream":false,"visible":true}}""")
			page("""{"action":214,"value":{"callback":"window.onRadio"}}""")
			page("""{"action":24,"value":{"play":true}}""")
			assertTrue(js(), AppHost.runUntil(10_000) { js().contains("window.onRadio({\"retVal\":{\"status\":5,") })
			assertTrue(SlitteApp.isPlayStream())

			// play:false stops the playing stream
			page("""{"action":24,"value":{"play":false}}""")
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(ReflectionHelpers.getField<MediaPlayer>(service.get(), "m_mediaPlayer")).state)
			service.destroy()
			assertTrue(js(), js().contains("window.onRadio({\"retVal\":{\"status\":2,"))
			assertFalse(SlitteApp.isPlayStream())
		} finally {
			AppHost.closeAll()
			backend.stop()
		}
	}
}
