/*
 * Runs a Nearby foreground BLE scan while beacon locations are allowed and sends the beacons it
 * finds to a request handler or answers them from a response cache. Scan callbacks write into the
 * shared beaconCollector. collectBeacons, which also runs on every screen-on broadcast, schedules
 * sendDetectedBeacons on a Handler. The resulting responses are dispatched through
 * handleNetworkResponses. init registers the screen-on receiver and starts the scan, stop undoes
 * both, and the receiverRegistered and isScanning flags make repeated calls harmless. Permission
 * requests chain location first, then Nearby, and the Nearby outcome is stored for isAllowed.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.NearbyForegroundSubscription
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

@Suppress("unused")
object BeaconLocationManager {

    internal val TAG: String = BeaconLocationManager::class.java.simpleName

    const val devMode = false

    /**
     * Set only by startBackgroundScan and cleared only by stop, so repeated init calls never start
     * a second foreground scan.
     */
    private var isScanning: Boolean = false
    /**
     * Never assigned in this object; stop only clears its pending callbacks when it is non-null.
     */
    private var beaconRangeUpdateHandler: Handler? = null
    /**
     * Shared beacon store: the scan callbacks add and remove entries, and sendDetectedBeacons
     * prunes and reads them.
     */
    val beaconCollector = BeaconCollector(15000)


    /**
     * Lock that makes handleNetworkResponses process one response batch at a time.
     */
    private val syncNetworkResponses = Any()
    private val requestHandler = BeaconLocationRequestHandler()

    /**
     * Checked before any network request; when it covers every beacon, no request is sent.
     */
    internal val responseCache = BeaconResponseCache()


    /* ScreenOn-Receiver check */
    private val syncRegisterScreenOnReceiver = Any()
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is never registered
     * twice or unregistered when absent; guarded by syncRegisterScreenOnReceiver.
     */
    private var receiverRegistered = false
    /**
     * The screen-on receiver sets this to true, but its collectBeacons call resets it to false
     * straight away when isAllowed holds, so it stays true only when collection was refused.
     */
    private var screenTurnedOn = false

    val permissions: PermissionManager.PERMISSIONS
        get() {
            return PermissionManager.PERMISSIONS.LOCATION
        }

    /**
     * Subscribed only to bring up the Nearby permission prompt, and unsubscribed again once the
     * outcome is known.
     */
    internal val emptyMessageListener = MessageListener()

    /**
     * Defaults to true when the preference has never been written.
     */
    val isPreferenceSet: Boolean
        get() =
            Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_BEACON_LOCATIONS", true)

    /**
     * Reads the flag stored by requestNearbyPermission instead of querying Nearby live.
     */
    val isNearbyMessagesPermissionGranted: Boolean
        get() =
            IWeechBookingManager.getInstance(SlitteApp.appContext).wasNearbyPermissionGrantedOnce()

    @SuppressLint("MissingPermission")
    fun init(): Boolean {
        try {
            if (!SlitteApp.isChaynsApp) return false

            if (isAllowed) {
                registerScreenOnEvent()
                startBackgroundScan()

                return true
            }
        } catch (exc: Exception) {
            Log.w(TAG, exc, "init failed")
        }

        return false
    }

    fun stop() {
        // Without an activity instance nothing is torn down: the scan, the receiver and isScanning
        // all keep their state.
        if (SlitteActivity.getInstance() == null) {
            return
        }

        try {
            BleManager.stopNearbyForegroundScanning(SlitteActivity.getInstance()!!)
            unregisterScreenOnEvent()

            if (beaconRangeUpdateHandler != null) {
                beaconRangeUpdateHandler!!.removeCallbacksAndMessages(null)
                beaconRangeUpdateHandler = null
            }

            // Reset last so that a later startBackgroundScan can start scanning again.
            isScanning = false
        } catch (exc: Exception) {
            Log.w(TAG, exc, "stop failed")
        }
    }

    fun wasScreenTurnedOn(): Boolean {
        synchronized(syncRegisterScreenOnReceiver) {
            return screenTurnedOn
        }
    }

    /**
     * All three must hold: the stored Nearby consent, the live location permission and the user
     * preference.
     */
    val isAllowed: Boolean
        @SuppressLint("MissingPermission")
        get() = isNearbyMessagesPermissionGranted && hasPermission() && isPreferenceSet

    fun hasPermission(): Boolean {
        return permissions.hasPermission()
    }

    fun setPreference(isChecked: Boolean) {
        Preferences.setPreference(SlitteApp.appContext, "PREF_ENABLE_BEACON_LOCATIONS", isChecked)
    }

    fun requestNearbyPermission(activity: Activity?, callback: ICallback) {
        // activity must be non-null, because the !! throws otherwise; the empty subscription is
        // what triggers the system consent flow.
        val messagesClient = Nearby.getMessagesClient(activity!!, NearbyForegroundScanManager.getBleOptions())
        messagesClient.subscribe(emptyMessageListener, NearbyForegroundScanManager.getBleSubscribeOptions())
            .addOnSuccessListener {
                // Nearby permission granted
                try {
                    IWeechBookingManager.getInstance(SlitteApp.appContext)
                        .saveNearbyPermissionGrantedOnceSecure(true)

                    // The callback fires only once unsubscribe has completed, whether it succeeded
                    // or failed, so the probe subscription is gone before the caller continues.
                    messagesClient.unsubscribe(emptyMessageListener).addOnCompleteListener {
                        callback.callback(true)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, e, "error in onSuccess()")
                }
            }
            .addOnFailureListener {
                try {
                    // Nearby permission denied
                    try {
                        // The unsubscribe is best-effort: if it throws, the false result is still
                        // saved and reported.
                        messagesClient.unsubscribe(emptyMessageListener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.w(TAG, e, "error in unsubscribe nearby")
                    }

                    IWeechBookingManager.getInstance(SlitteApp.appContext)
                        .saveNearbyPermissionGrantedOnceSecure(false)
                    callback.callback(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.w(TAG, e, "error in onFailure()")
                }
            }
    }

    fun requestLocationPermission(activity: Activity?, callback: ICallback) {
        PermissionManager.checkPermission(activity, permissions, object : IValueCallback<Boolean> {
            override fun callback(value: Boolean?) {
                // A null permission result throws here, and the catch-less callback lets that
                // escape.
                callback.callback(value!!)
            }
        })
    }

    fun requestAllPermissions(activity: Activity?, callback: ICallback) {

        // Location is requested first, and Nearby consent is only asked once location is granted;
        // otherwise the caller gets false at once.
        requestLocationPermission(activity, object : ICallback {
            override fun callback(locationPermissionGranted: Boolean) {
                if (!locationPermissionGranted) {
                    callback.callback(false)
                } else {
                    requestNearbyPermission(activity, callback)
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    fun collectBeacons(trigger: BeaconLocationRequest.Trigger?, maxWaitTime: Int) {
        try {
            if (!SlitteApp.isChaynsApp) return

            if (isAllowed) {
                // Computed before init, so a scan started right here does not change this delay.
                val remainingWaitTime = beaconCollector.getRemainingWaitTime(maxWaitTime.toLong())
                init()
                setScreenTurnedOn(false)

                if (beaconCollectorHandler != null) {
                    beaconCollectorHandler!!.removeCallbacksAndMessages(null)
                }

                beaconCollectorHandler = Handler()
                beaconCollectorHandler!!.postDelayed(
                    { sendDetectedBeacons(trigger) },
                    (if (remainingWaitTime > 0) remainingWaitTime else 0L).toLong()
                )
            } else {
                Log.w(TAG, "collectBeacons, location permission not granted")
            }
        } catch (exc: Exception) {
            Log.w(TAG, exc, "failed to startScan")
        }
    }

    @SuppressLint("MissingPermission")
    private var beaconCollectorHandler: Handler? = null

    /**
     * Runs on the Handler's thread. It drops expired beacons and returns quietly when none are
     * valid. It then works on the list from deepCopyValidBeacons instead of the live collector.
     */
    fun sendDetectedBeacons(trigger: BeaconLocationRequest.Trigger?) {
        try {
            beaconCollector.removeOldBeacons()
            if (!beaconCollector.hasValidBeacons()) {
                Log.d(TAG, "no beacon detected")
                return
            }

            val beacons = beaconCollector.deepCopyValidBeacons()
            Log.v(TAG, "sendDetectedBeacons: " + beacons.size)

            // A null result sends a network request for all beacons; any non-null result is
            // handled on a new thread without a request.
            val cachedResponses = responseCache.checkAllBeaconsAreCached(beacons)
            if (cachedResponses == null) {
                val detectedBeaconsRequest =
                    BeaconLocationRequest(trigger, beacons)
                requestHandler.sendDetectedBeacons(
                    detectedBeaconsRequest,
                    true,
                    BeaconLocationManagerSendDetectedBeaconsClosure()
                )
            } else {
                val runnable = BeaconLocationManagerSendDetectedBeaconsClosure2(cachedResponses)
                Thread(runnable).start()
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "error in sendDetectedBeacons")
        }
    }

    /**
     * there can be multiple actions, but only openning location is allowed once
     */
    fun handleNetworkResponses(responses: Array<BeaconLocationResponse>) {
        try {
            synchronized(syncNetworkResponses) {
                // do some cleanup every time
                LocalPushManager.getInstance().removeOldEntries()

                var locationWasOpenedOnce = false
                for (response in responses) {
                    if (response.actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
                        if (!locationWasOpenedOnce) {
                            locationWasOpenedOnce = true
                            handleNetworkResponse(response)
                        }
                        // else: skip all other chaynsLocations
                    } else {
                        handleNetworkResponse(response)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "error in handleNetworkResponses")
        }
    }

    private fun handleNetworkResponse(beaconLocationResponse: BeaconLocationResponse) {
        // Legacy path: an old-style open-location response with no parseable ChaynsLocation action
        // opens its chaynsLocation and returns early, which skips the beacon-found update below.
        if (beaconLocationResponse.deprecatedActionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value &&
                beaconLocationResponse.parseAction(ChaynsLocation::class.java) == null
        ) {
            val chaynsLocation = beaconLocationResponse.chaynsLocation
            BeaconActionManager.openChaynsLocation(chaynsLocation)
            return
        }

        val actionType = BeaconAction.getActionType(beaconLocationResponse.action)
        // With the CHAYNS_CALL trigger, open-location and CC actions are suppressed; every other
        // action type still runs.
        if (beaconLocationResponse.trigger == BeaconLocationRequest.Trigger.CHAYNS_CALL &&
                (actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value ||
                actionType == BeaconAction.Type.CC_ACTION.value)
        ) {
            Log.v(TAG, "deny open location; cause beacon was found by service!")
        } else {
            BeaconActionManager.handleAction(
                beaconLocationResponse.action,
                beaconLocationResponse.beaconId
            )
        }

        // Runs even when the action above was suppressed; only EXIT events leave the beacon
        // unmarked.
        if (beaconLocationResponse.eventType != BeaconLocationRequest.Beacon.EventType.EXIT.value) {
            LocalPushManager.getInstance().updateBeaconFound(beaconLocationResponse.beaconId, true)
        }
    }

    /* helper methods */

    private fun startBackgroundScan() {
        if (!SlitteApp.isChaynsApp) return

        // Needs three things: no scan already running, a live activity to bind the scan to, and
        // isAllowed. Otherwise the call does nothing.
        if (!isScanning && SlitteActivity.getInstance() != null && isAllowed) {
            Log.v(TAG, "startNearbyForegroundScanning")
            BleManager.startNearbyForegroundScanning(
                SlitteActivity.getInstance()!!,
                beaconReceiver
            )
            isScanning = true
        }
    }

    /**
     * Turns scan events into collector updates. Distance and signal changes are ignored, and every
     * exception is logged so it does not reach the scanner.
     */
    private val beaconReceiver: NearbyForegroundSubscription =
        object : NearbyForegroundSubscription() {
            override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
                try {
                    // Every discovery is recorded as ENTER with the fixed values -1.0 and false,
                    // whatever the actual signal is.
                    beaconCollector.onFoundBeacon(
                        id,
                        BeaconLocationRequest.Beacon.EventType.ENTER,
                        type,
                        -1.0,
                        false
                    )
                } catch (e: Exception) {
                    Log.w(TAG, e, "onAirdentifyDiscovered() error")
                }
            }

            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
                try {
                    beaconCollector.onLostBeacon(id, type, false)
                } catch (e: Exception) {
                    Log.w(TAG, e, "onAirdentifyLost() error")
                }
            }

            override fun onSubscriptionExpired() {
                Log.i(TAG, "onSubscriptionExpired()")
            }

            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {}
            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {}
        }

    private fun registerScreenOnEvent() {
        try {
            synchronized(syncRegisterScreenOnReceiver) {
                if (receiverRegistered) return

                val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
                // Registered on the application context, so the receiver is not tied to the
                // activity. ACTION_SCREEN_ON is only delivered to receivers registered at runtime.
                SlitteApp.appContext!!.registerReceiver(screenOnReceiver, intentFilter)
                receiverRegistered = true
            }
        } catch (exc: Exception) {
            Log.w(TAG, exc, "registerScreenOnEvent failed")
        }
    }

    private fun unregisterScreenOnEvent() {
        try {
            synchronized(syncRegisterScreenOnReceiver) {
                // Returning early avoids the IllegalArgumentException that unregisterReceiver
                // throws for a receiver that is not registered.
                if (!receiverRegistered) return

                SlitteApp.appContext!!.unregisterReceiver(screenOnReceiver)
                receiverRegistered = false
            }
        } catch (exc: Exception) {
            Log.w(TAG, exc, "unregisterScreenOnEvent failed")
        }
    }

    private fun setScreenTurnedOn(value: Boolean) {
        synchronized(syncRegisterScreenOnReceiver) {
            screenTurnedOn = value
        }
    }

    /**
     * Each screen-on sets the flag, then asks for beacons with trigger DISPLAY_ON and a maximum
     * wait of 1000 ms; collectBeacons clears the flag again when allowed.
     */
    private val screenOnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            setScreenTurnedOn(true)
            Log.d(TAG, "DISPLAY_ON, collect beacons...")
            collectBeacons(BeaconLocationRequest.Trigger.DISPLAY_ON, 1000)
        }
    }

}
