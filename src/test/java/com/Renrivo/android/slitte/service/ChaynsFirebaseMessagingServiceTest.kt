package com.Renrivo.android.slitte.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.Renrivo.android.slitte.AppRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.page.PageServerStandIn

/** A push arrives as the system delivers it (service intent with the message data) and is shown; its actions reach their URL. */
@RunWith(AppRunner::class)
class ChaynsFirebaseMessagingServiceTest {

	private val app = RuntimeEnvironment.getApplication()
	private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
	private lateinit var actionServer: PageServerStandIn

	@Before
	fun setUp() {
		actionServer = PageServerStandIn().start()
		SettingsManager.getINSTANCE(app).saveLocationSettingsResponse(Gson().fromJson("""{"success":true,"data":{"pushCategories":[
			{"key":"order","buttons":[{"id":1,"title":"Accept","activeMode":false}]},
			{"key":"reply","textInput":"Answer","buttons":[{"id":2,"title":"Reply","activeMode":false}]},
			{"key":"confirm","buttons":[{"id":5,"title":"Confirm","activeMode":false},{"id":6,"title":"Decline","activeMode":false}]}]}}""",
			LocationSettingsResponse::class.java))
	}

	@After
	fun tearDown() {
		actionServer.stop()
	}

	private var service: ServiceController<ChaynsFirebaseMessagingService>? = null
	private var startId = 0

	/** a push reaches the running messaging service (one after another, as on a device), the first one creates it */
	private fun deliver(data: Map<String, String>) {
		val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, ChaynsFirebaseMessagingService::class.java)
			.putExtra("from", "1234567")
		data.forEach { (key, value) -> intent.putExtra(key, value) }
		service = (service?.withIntent(intent) ?: Robolectric.buildService(ChaynsFirebaseMessagingService::class.java, intent).create())
			.startCommand(0, ++startId)
	}

	/** the pushes shown, the group summary left out */
	private fun awaitPushes(count: Int): List<Notification> {
		val deadline = System.currentTimeMillis() + 10_000
		var shown: List<Notification>
		do {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
			shown = shadowOf(notificationManager).activeNotifications.filter { it.id != 6515 }.map { it.notification }
		} while (shown.size < count && System.currentTimeMillis() < deadline)
		return shown
	}

	private fun payload(type: String, category: String, buttonId: Int, actionType: Int) = """{"T":"$type","title":"Your order",
		"aps":{"alert":"Order 17 is ready","category":"$category"},
		"tp1":{"t":"77","a":[{"a":1,"id":-1},{"a":$actionType,"id":$buttonId,"u":"${actionServer.url("/order/17")}"}]}}"""

	/** the service intent of an action button, as the system starts it when the user taps */
	private fun runAction(action: Notification.Action, input: Bundle? = null) {
		val intent = Intent(shadowOf(action.actionIntent).savedIntent)
		if (input != null) {
			RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY).build()), intent, input)
		}
		val service = Robolectric.buildIntentService(PushProcessorService::class.java, intent).create().get()
		ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent))
		val deadline = System.currentTimeMillis() + 10_000
		while (actionServer.posts.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20)
		}
	}

	@Test
	fun pushIsShownInItsChannelWithItsActions() {
		deliver(mapOf("payload" to payload("ShowTapp;Tickets", "order", 1, 2)))

		val push = awaitPushes(1).single()
		assertEquals("channel_id1", push.channelId)
		assertEquals("Your order", push.extras.getString(NotificationCompat.EXTRA_TITLE))
		assertEquals("Order 17 is ready", push.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
		assertEquals(listOf("Accept"), push.actions.map { it.title.toString() })
		assertEquals(1, C2DMMessageManager.getInstance().notificationCounter)
		assertEquals(1, C2DMMessageManager.getInstance().allNotifications.size)
	}

	@Test
	fun tappedPushGoesToTheSplashAndToThePageOfItsTapp() {
		deliver(mapOf("payload" to payload("ShowTapp;Tickets", "order", 1, 2)))
		val intent = shadowOf(awaitPushes(1).single().contentIntent).savedIntent
		val service = Robolectric.buildIntentService(PushProcessorService::class.java, intent).create().get()
		ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent))

		val splash = shadowOf(app).nextStartedActivity
		assertEquals("com.Renrivo.android.slitte.SlitteSplashScreenActivity", splash.component!!.className)
		assertEquals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION", splash.action)
		assertEquals("77", splash.getStringExtra("tappId"))
		assertEquals("ShowTapp;Tickets", splash.getStringExtra("INTENT_EXTRA_PUSH_ACTION"))
		assertEquals(0, C2DMMessageManager.getInstance().notificationCounter)

		// the page of tapp 77 asks for the pushes handed to it, once
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val webView = BaseChaynsWebView(activity).also { activity.setContentView(it) }
		val calls = ChaynsCallsImpl(webView, activity, Tab().apply { tappID = 77 }, null)
		val bridge = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsDataFactory(calls))), calls)
		fun lastPushes(): String {
			bridge.jsonCall("""{"action":119,"value":{"callback":"window.onPushes"}}""")
			shadowOf(Looper.getMainLooper()).idle()
			return shadowOf(webView).lastEvaluatedJavascript
		}
		val pushes = lastPushes()
		assertTrue(pushes, pushes.contains("\"items\":[{\"push\":{") && pushes.contains("ShowTapp;Tickets"))
		assertTrue(!lastPushes().contains("ShowTapp"))
	}

	@Test
	fun swipedPushLowersTheCounterAndTheSwipedSummaryClearsIt() {
		deliver(mapOf("payload" to payload("ShowTapp;Tickets", "order", 1, 2)))
		deliver(mapOf("payload" to payload("ShowTapp;Shop", "order", 1, 2)))
		assertEquals(2, awaitPushes(2).size)
		val first = shadowOf(notificationManager).activeNotifications.first { it.id != 6515 }
		// the service counts a push right after it is shown
		val end = System.currentTimeMillis() + 5_000
		while (C2DMMessageManager.getInstance().notificationCounter < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
		assertEquals(2, C2DMMessageManager.getInstance().notificationCounter)

		// the system removes a swiped notification, then fires its delete intent
		notificationManager.cancel(first.id)
		first.notification.deleteIntent.send()
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(1, C2DMMessageManager.getInstance().notificationCounter)
		val summary = shadowOf(notificationManager).activeNotifications.single { it.id == 6515 }.notification
		assertEquals(1, awaitPushes(1).size)

		summary.deleteIntent.send()
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(0, C2DMMessageManager.getInstance().notificationCounter)
		assertEquals(0, C2DMMessageManager.getInstance().allNotifications.size)
		assertTrue(shadowOf(notificationManager).activeNotifications.none { it.id == 6515 })
	}

	@Test
	fun actionButtonPostsToTheUrlOfThePush() {
		deliver(mapOf("payload" to payload("ShowTapp;Tickets", "order", 1, 2)))
		runAction(awaitPushes(1).single().actions.single())

		val post = actionServer.posts.single()
		assertTrue(post, post.startsWith("POST /order/17 "))
		assertTrue(post, post.contains("\"actionId\":1"))
	}

	@Test
	fun eachButtonOfAPushPostsItsOwnUrl() {
		deliver(mapOf("payload" to """{"T":"ShowTapp;Tickets","aps":{"alert":"Order 17","category":"confirm"},"tp1":{"t":"77","a":[
			{"a":2,"id":5,"u":"${actionServer.url("/confirm")}"},{"a":2,"id":6,"u":"${actionServer.url("/decline")}"}]}}"""))
		val decline = awaitPushes(1).single().actions[1]
		assertEquals("Decline", decline.title.toString())
		runAction(decline)

		val post = actionServer.posts.single()
		assertTrue(post, post.startsWith("POST /decline ") && post.contains("\"actionId\":6"))
	}

	@Test
	fun directReplyPostsTheAnswer() {
		deliver(mapOf("payload" to payload("ShowTapp;Tickets", "reply", 2, 3)))
		val reply = awaitPushes(1).single().actions.single()
		assertEquals("Answer", reply.title.toString())
		assertEquals(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY, reply.remoteInputs.single().resultKey)

		runAction(reply, Bundle().apply { putCharSequence(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY, "On my way") })

		val post = actionServer.posts.single()
		assertTrue(post, post.contains("\"value\":\"On my way\""))
		assertTrue(post, post.contains("\"actionId\":2"))
	}

	@Test
	fun pushOfATappWithoutApsIsStillShownWithItsTitle() {
		deliver(mapOf("payload" to """{"T":"ShowTapp;Tickets","title":"Your order","tp1":{"t":"77"}}"""))

		val push = awaitPushes(1).single()
		assertEquals("Your order", push.extras.getString(NotificationCompat.EXTRA_TITLE))
		assertEquals(1, C2DMMessageManager.getInstance().allNotifications.size)
	}

	@Test
	fun twoPushesOfTypeOneWithinASecondAreBothKept() {
		deliver(mapOf("payload" to """{"T":"1;501","title":"First","aps":{"alert":"One"}}"""))
		deliver(mapOf("payload" to """{"T":"1;502","title":"Second","aps":{"alert":"Two"}}"""))

		// pushes of type 1 are handled a second later, each one
		val deadline = System.currentTimeMillis() + 10_000
		while (C2DMMessageManager.getInstance().allNotifications.size < 2 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(50)
		}
		assertEquals(setOf("First", "Second"), C2DMMessageManager.getInstance().allNotifications.map { it.title }.toSet())
	}

	@Test
	fun pushWithoutPayloadIsDroppedAndOneOfUnknownTypeShownPlain() {
		deliver(mapOf("message" to "no payload"))
		assertEquals(0, awaitPushes(1).size)

		deliver(mapOf("payload" to """{"T":"Survey;42","aps":{"alert":"Tell us"}}"""))
		val push = awaitPushes(1).single()
		assertEquals("Tell us", push.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
		assertEquals(null, push.actions)
		assertEquals(null, push.sound)
	}
}
