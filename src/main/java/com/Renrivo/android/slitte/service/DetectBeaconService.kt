/*
 * Runs a saved beacon search as a foreground Android service. On each start it loads the saved
 * search, subscribes the Nearby scan manager to that search's beacon ids for the time left, and
 * schedules the same setup to run again four minutes later. Scan callbacks feed found, ranged and
 * lost beacons into the shared BeaconCollector, which calls onCollectFinished with a batch after a
 * one-second countdown. That batch goes to the backend, and any response is handed to
 * BeaconLocationManager. The service stops itself when permissions are missing, the search is
 * absent or expired, subscribing fails, the subscription expires, or setup throws.
 */
package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

class DetectBeaconService : Service(),
		NearbyForegroundScanManager.NearbyCallback,
		NearbyForegroundScanManager.NearbyPermissionDeniedCallback,
		BeaconCollector.CollectFinishedCallback {
	private val TAG = javaClass.simpleName


	companion object {
		val notificationChannelId = "beacon_channel_id"
		val notificationId = 51
		val channelName: String
			get() = SlitteApp.appContext!!.getString(R.string.beacon_service_channel_name)
		/**
		 * Builds a new notification on each access. Title and text come from the saved search only
		 * when both are non-null; otherwise both fall back to string resources. On API 26 and
		 * later it also creates the high-importance channel before assigning it to the builder.
		 */
		val notificationToShow: Notification
			get() {
				var notificationTitle: String? = null
				var notificationText: String? = null
				if (null != DetectBeaconServiceHandler.getInstance()) {
					val wrapper = DetectBeaconServiceHandler.getInstance()!!
							.loadSavedBeaconSearch()
					if (null != wrapper && null != wrapper.detectBeaconCall) {
						notificationTitle = wrapper.detectBeaconCall!!.notificationTitle
						notificationText = wrapper.detectBeaconCall!!.notificationText
					}
				}
				if (null == notificationTitle || null == notificationText) {
					notificationTitle = SlitteApp.appContext!!.getString(R.string.beacon_service_notification_title)
					notificationText = SlitteApp.appContext!!.getString(R.string.beacon_service_notification_text)
				}
				val builder = Notification.Builder(SlitteApp.appContext!!)
						.setContentTitle(notificationTitle)
						.setContentText(notificationText)
						.setOnlyAlertOnce(true)
						.setSmallIcon(R.drawable.push_chayns)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					val channel = NotificationChannel(
							notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH)
					SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE)
							.run { this as NotificationManager }
							.createNotificationChannel(channel)
					builder.setChannelId(notificationChannelId)
				}
				return builder.build()
			}
	}

	/* MEMBERS */
	private val foregroundScanManager = NearbyForegroundScanManager(this, this, this)



	private var beaconCallWrapper: DetectBeaconsCallWrapper? = null
	private val requestCountdownTimeMs = 1000
	/**
	 * 60000 * 4 = 240000 ms, so the subscription is rebuilt every four minutes.
	 */
	private val refreshSubscriptionInterval: Long = 60000 * 4
	private val backendRequestHandler = BeaconLocationRequestHandler()
	/**
	 * Lock object used when beaconCallWrapper is assigned from the worker thread started in
	 * onStartCommand.
	 */
	private val syncBeaconCallWrapper = Any()
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, which
	 * is the main thread. Scheduled refreshes therefore run there, not on a new worker thread.
	 */
	private val refreshServiceHandler: Handler = Handler()

	/* SERVICE */
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onCreate() {
		try {
			Log.i(TAG, "onCreate()")
			val notification = notificationToShow
			// Enters the foreground state before any scanning starts. A failure is only logged,
			// and creation continues.
			startForeground(notificationId, notification)
		} catch (ex: Exception) {
			Log.e(TAG, ex, "error in onCreate()")
		}

		super.onCreate()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d(TAG, "onStartCommand()")
		// Setup runs on a fresh thread so loading and subscribing stay off the main thread.
		// START_STICKY lets the system recreate the service, which then reloads the saved search.
		// Without permissions the service stops and returns START_NOT_STICKY.
		if (NearbyForegroundScanManager.getNeccessaryPermissions().hasPermission()) {
			Thread(Runnable { this@DetectBeaconService.innerOnStartCommand() }).start()
			return Service.START_STICKY
		} else {
			endService()
			return Service.START_NOT_STICKY
		}
	}

	private fun innerOnStartCommand() {
		try {
			Log.v(TAG, "innerOnStartCommand")

			// reset refresh intervall
			refreshServiceHandler.removeCallbacksAndMessages(null)

			// check if there is a saved beacon search
			val wrapper = DetectBeaconServiceHandler.getInstance()!!
					.loadSavedBeaconSearch()
			if (null == wrapper || null == wrapper.detectBeaconCall) {
				endService()
				return
			}
			// Drops null and repeated ids while keeping first-seen order. For example, ["a", null,
			// "a", "b"] becomes ["a", "b"].
			val beaconIdsToMonitor: MutableList<String> = ArrayList()
			if (null != wrapper.detectBeaconCall!!.beaconIds) {
				for (id in wrapper.detectBeaconCall!!.beaconIds) {
					if (null != id && !beaconIdsToMonitor.contains(id)) {
						beaconIdsToMonitor.add(id)
					}
				}
			}

			val runtimeMs = wrapper.getRemainingSearchTime()
			// Only a remaining time of exactly zero ends the search. Any other value sets the
			// window from now to now plus runtimeMs, so 90000 gives a window ending 90 s later.
			if (runtimeMs == 0) {
				Log.w(TAG, "end service (timeout beacon search)")
				endService()
				return
			}
			// Stored only after the search has loaded, so onCollectFinished can tell whether a
			// search is active.
			synchronized(syncBeaconCallWrapper) { beaconCallWrapper = wrapper }
			val nearbySubscribeStarted = foregroundScanManager.subscribe(
					beaconIdsToMonitor,
					System.currentTimeMillis(),
					System.currentTimeMillis() + runtimeMs,
					false)
			// A subscription that did not start leaves nothing to scan for, so the service stops
			// without scheduling a refresh.
			if (!nearbySubscribeStarted) {
				Log.w(TAG, "end service (subscribe nearby-service failed)")
				endService()
				return
			}

			// restart the subscription periodically
			refreshSubscription(refreshSubscriptionInterval)
		} catch (ex: Exception) {
			Log.w(TAG, ex, "end service (error in onStartCommand())")
			endService()
		}
	}

	private fun refreshSubscription(intervalMs: Long) {

		// run innerOnStartCommand again after the interval
		refreshServiceHandler.removeCallbacksAndMessages(null)
		// The runnable re-enters innerOnStartCommand. That call reloads the search, re-subscribes
		// with the recalculated remaining time and posts the next refresh, so the loop continues
		// until endService clears the handler.
		refreshServiceHandler.postDelayed(object : Runnable {
			override fun run() {
				innerOnStartCommand()
			}
		}, intervalMs)
	}

	/**
	 * Clears pending refreshes before stopping so a queued runnable cannot subscribe again after
	 * stopSelf.
	 */
	private fun endService() {
		try {
			refreshServiceHandler.removeCallbacksAndMessages(null)
			stopSelf()
		} catch (ex: Exception) {
			Log.w(TAG, ex, "stopSelf exception")
		}

	}

	/**
	 * Read on every access from BeaconLocationManager, so this service works on that shared
	 * collector rather than owning one.
	 */
	private val beaconCollector: BeaconCollector
		get() = BeaconLocationManager.beaconCollector

	override fun onDestroy() {
		try {
			refreshServiceHandler.removeCallbacksAndMessages(null)
		} catch (ex: Exception) {
			Log.w(TAG, ex, "onDestroy exception")
		}

		super.onDestroy()
	}

	/* NEARBY-CALLBACKS */
	override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
		Log.v(TAG, "onAirdentifyDiscovered() $id")

		// on an ENTER event, collect further beacons for 1sec before sending them
		val beacon = beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, true)
		// Discovery is recorded with distance -1.0. A send countdown starts only when the
		// collector reports the beacon's event as ENTER, so repeated discoveries that do not yield
		// ENTER trigger no request.
		if (null != beacon && beacon.getEventType() == BeaconLocationRequest.Beacon.EventType.ENTER.value) {
			Log.v(TAG, "onAirdentifyDiscovered() " + id + ", collect beacons for 1s furthermore...")
			beaconCollector.startCallbackCountdown(requestCountdownTimeMs, beacon.updatedTimestamp, this)
		} else {
			Log.v(TAG, "onAirdentifyDiscovered(), don't trigger countdown, cause no ENTER event")
		}
	}

	override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
		Log.v(TAG, "onAirdentifyLost() $id, wait 2,5s before accepting...")
		// The collector accepts a loss only after 2500 ms. A null beacon in the callback starts no
		// countdown.
		beaconCollector.onLostBeaconDelayed(id, type, 2500, object : BeaconCollector.OnLostFinishedCallback {
			override fun onLostSet(beacon: BeaconLocationRequest.Beacon?) {
				if (null != beacon) {
					val referenceTimestamp = beacon.updatedTimestamp

					// wait 1sec before starting request, therefor collects also other (new) ranges
					// which can be send in one common request to server
					Log.v(TAG, "onAirdentifyLost() " + id + " accepted!, collect beacons for 1s furthermore...")
					beaconCollector.startCallbackCountdown(requestCountdownTimeMs, referenceTimestamp, this@DetectBeaconService)
				}
			}

		})
	}

	override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
		Log.v(TAG, "onDistanceChanged() $id")
		// RANGE updates are only recorded and start no countdown. They travel with the next batch
		// triggered by an enter or an accepted loss.
		if (distance == null) return
		beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.RANGE, type, distance.meters, true)
	}

	override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {
		// not needed
	}

	/**
	 * An expired subscription ends the service instead of waiting for the next refresh.
	 */
	override fun onSubscriptionExpired() {
		Log.w(TAG, "onSubscriptionExpired() --> endService()")
		endService()
	}

	override fun onPermissionDenied() {
		Log.w(TAG, "onPermissionDenied() --> endService()")
		endService()
	}

	/* BEACON COLLECT CALLBACK */
	override fun onCollectFinished(beacons:Array<BeaconLocationRequest.Beacon>) {
		Log.d(TAG, "onCollectFinished, size: " + beacons.size + ", beaconIds: " + getBeaconIds(beacons))
		// A batch arriving before any search has loaded is dropped.
		if (null == beaconCallWrapper) {
			Log.w(TAG, "onCollectFinished() --> no beaconCallWrapperCopy")
			return
		}
		val request = BeaconLocationRequest(BeaconLocationRequest.Trigger.CHAYNS_CALL, beacons)
		// Successful non-null responses go to BeaconLocationManager. A null response and errors
		// are both ignored, and nothing is retried.
		backendRequestHandler.sendDetectedBeacons(request, true, object : BeaconLocationRequestHandler.Callback {
			override fun onSuccess(response: Array<BeaconLocationResponse>?) {
				if (null != response) {
					BeaconLocationManager.handleNetworkResponses(response)
				}
			}

			override fun onError() {
			}
		})
	}

	/**
	 * Used for logging only. Each beacon adds "id event, ", so two beacons give "id1 X, id2 Y, "
	 * with a trailing separator, and a null array gives an empty string.
	 */
	private fun getBeaconIds(beacons:Array<BeaconLocationRequest.Beacon>?): String {
		if (null == beacons) return ""
		var ids = ""
		for (beacon in beacons) {
			ids += beacon.beaconId + " " + beacon.eventTypeString + ", "
		}
		return ids
	}

}
