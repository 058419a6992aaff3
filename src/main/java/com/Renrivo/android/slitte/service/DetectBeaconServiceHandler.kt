/*
 * Decides whether the beacon-detection foreground service should run, using a beacon search saved
 * as JSON in shared preferences, the login state, Bluetooth state, Play services availability and
 * Nearby permissions. startOrStopServiceBasedOnSharedPreferences is the entry point: it registers
 * a Bluetooth state receiver once, loads the saved search and then stops the service, returns
 * early or calls start. When an activity is given and the Nearby permission has not been recorded
 * yet, start first subscribes and then unsubscribes a Nearby messages client before it reaches
 * innerStartService. The shared flag SingletonServiceManager.detectBeaconService records whether
 * the service counts as running: innerStartService sets it and stop clears it. The Bluetooth
 * receiver stops the service when Bluetooth turns off and re-enters the entry point when it turns
 * on.
 */
package com.Renrivo.android.slitte.service

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log

/**
 * The constructor is private, so instances come from getInstance in the companion.
 */
class DetectBeaconServiceHandler private constructor() {
    /**
     * Guarded by syncBtReceiverRegistered and set only after registerReceiver succeeds, so
     * repeated calls of the entry point register the receiver once per instance.
     */
    private var btReceiverRegistered = false
    private val syncBtReceiverRegistered = Any()
    private val syncNearbyPermissionSubscribed = Any()
    /**
     * The same listener instance is passed to subscribe and to the later unsubscribe, so the
     * unsubscribe call refers to the subscription made in start.
     */
    val defaultMessageListener = MessageListener()
    private val gson = Gson()
    /**
     * The preferences file name and the key under which saveBeaconSearch stores the wrapper JSON
     * that loadSavedBeaconSearch reads back.
     */
    private val shPrefName = "beacon_search_name"
    private val shPrefKey = "beacon_search_key"

    /**
     * A null activity means no permission dialog can be shown, so only an already granted
     * permission can lead to a start. With allowRestart false, a service already flagged as
     * running is left alone.
     */
    fun startOrStopServiceBasedOnSharedPreferences(activity: Activity?, allowRestart: Boolean) {
        if (!SlitteApp.Companion.isChaynsApp) {
            return
        }
        // Logging out always stops the service, even when a valid beacon search is still saved.
        if (!LoginManager.getInstance()!!.isLoggedIn) {
            destroy()
            return
        }

        // bt can change without our interaction, whenever the user wants, so we listen for its state
        registerBluetoothStateReceiver(SlitteApp.Companion.appContext!!)

        // first check if we should start our service
        val detectBeaconSearchWrapper = loadSavedBeaconSearch()
        // A missing, cancelled or expired search stops a running service before any Bluetooth or
        // Play services check is made.
        if (!mustStartService(detectBeaconSearchWrapper)) {
            stop(SlitteApp.Companion.appContext!!)
            return
        }

        // service is already running and no restart is allowed
        if (!allowRestart && SingletonServiceManager.detectBeaconService) {
            Log.v(TAG, "service already started")
            return
        }

        // check bt
        val bluetoothManager = BluetoothManager.getInstance()
        // Returning here does not stop the service. When Bluetooth later turns on, the registered
        // receiver calls this method again with allowRestart true.
        if (!bluetoothManager.isBluetoothEnabled) {
            Log.i(TAG, "not starting, bt is off")
            return
        }

        // check play services
        if (!SlitteApp.Companion.isGooglePlayServicesAvailable) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        // permissions already granted? start the service
        if (NearbyForegroundScanManager.getNeccessaryPermissions()
                        .hasPermission()
        ) {
            // Permissions are present here, but start still checks whether the Nearby permission
            // was recorded before and may take the subscribe path when an activity is given.
            start(SlitteApp.Companion.appContext!!, activity)
        } else if (activity != null) {
            val neededPermissions = NearbyForegroundScanManager.getNeccessaryPermissions()
            // The callback runs after the user answers, so the saved search is loaded again,
            // because it may have been cancelled or may have expired in the meantime.
            PermissionManager.checkPermission(
                    activity,
                    neededPermissions,
                    object : IValueCallback<Boolean> {
                        override fun callback(value: Boolean) {
                            try {
                                val btWrapper = loadSavedBeaconSearch()
                                if (value && mustStartService(btWrapper)) {
                                    start(SlitteApp.Companion.appContext!!, activity)
                                } else {
                                    stop(SlitteApp.Companion.appContext!!)
                                    SingletonServiceManager.detectBeaconService = false
                                }
                            } catch (ex: Exception) {
                                Log.w(TAG, ex, "exception in start service")
                            }
                        }
                    }
            )
        }
    }

    /**
     * internal start service method
     * @param context context
     */
    fun innerStartService(context: Context) {
        // Exceptions, including a null appContext, are only logged, and in that case the running
        // flag keeps its previous value.
        try {
            val serviceIntent = Intent(context, DetectBeaconService::class.java)
            // If the service is already flagged as running, its notification is posted again under
            // the same id, which replaces the notification that is shown.
            if (SingletonServiceManager.detectBeaconService) {
                val icon = DetectBeaconService.notificationToShow
                val notificationManager = SlitteApp.Companion.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(DetectBeaconService.notificationId, icon)
            }
            // From Android O on, startForegroundService is required for starting a service from
            // the background, and the service must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            // The flag is set only after the start call returned without throwing.
            SingletonServiceManager.detectBeaconService = true
        } catch (e: Exception) {
            Log.w(TAG, e, "error in innerStartService()")
        }
    }

    @Throws(Throwable::class)
    fun saveBeaconSearch(beaconSearch: DetectBeaconsCall) {
        val shPr = SlitteApp.Companion.appContext!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
        val editor = shPr.edit()
        val wrapper = DetectBeaconsCallWrapper(beaconSearch, System.currentTimeMillis())
        val serial = gson.toJson(wrapper)
        editor.putString(shPrefKey, serial)
        if (!editor.commit()) {
            throw Exception("save beacon search failed")
        }
    }

    /**
     * A missing or empty string yields null. Malformed JSON is not caught here, so a Gson parse
     * exception reaches the caller.
     */
    fun loadSavedBeaconSearch(): DetectBeaconsCallWrapper? {
        val shPr = SlitteApp.Companion.appContext!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
        val stringJson = shPr.getString(shPrefKey, null)
        return if (stringJson.isNullOrEmpty()) {
            null
        } else gson.fromJson(stringJson, DetectBeaconsCallWrapper::class.java)
    }

    /**
     * The checks run in order, and each guard lets the later branches dereference detectBeaconCall
     * safely.
     */
    private fun mustStartService(beaconSearchWrapper: DetectBeaconsCallWrapper?): Boolean {
        return when {
            beaconSearchWrapper == null -> {
                // no saved beacon search
                false
            }
            beaconSearchWrapper.detectBeaconCall == null -> {
                false
            }
            beaconSearchWrapper.detectBeaconCall.isCancel -> {
                false
            }
            // The timeout is converted to milliseconds as a Long, so for example 600 becomes
            // 600000. The conversion happens before the multiplication, so large values do not
            // overflow Int.
            StaticMethods.isTimeout(
                    beaconSearchWrapper.saveTimestamp,
                    beaconSearchWrapper.detectBeaconCall.timeout.toLong() * 1000
            ) -> {
                // time is over
                false
            }
            else -> {
                // true in all other cases
                true
            }
        }
    }

    // region NearbyManager
    private fun start(context: Context, activity: Activity?) {

        // bt is really off? (complementary check to bt state receiver)
        val bluetoothManager = BluetoothManager.getInstance()
        // These checks are repeated because start is also reached later from the permission
        // callback, when the state may have changed.
        if (!bluetoothManager.isBluetoothEnabled) {
            Log.i(TAG, "not starting, bt is off")
            return
        }

        // check play services
        if (!SlitteApp.Companion.isGooglePlayServicesAvailable) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        // was the nearby permission granted before?
        val wasPermissionRequested =
                IWeechBookingManager.getInstance(SlitteApp.Companion.appContext!!).wasNearbyPermissionGrantedOnce()
        // Without an activity no Nearby client can be created here, so the service starts only if
        // the permission was recorded as granted before.
        if (activity == null) {
            if (!wasPermissionRequested) {
                Log.w(TAG, "nearby permission were not granted yet")
                return
            }
            innerStartService(context)
        } else {
            if (wasPermissionRequested) {
                innerStartService(context)
            } else {
                // The lock covers only building the client and registering the listeners. The
                // success and failure listeners run later, outside the lock.
                synchronized(syncNearbyPermissionSubscribed) {

                    // Subscribing through the activity's client serves as the permission check:
                    // success means Nearby is usable, and the result is persisted so later starts
                    // skip this step.
                    val nearbyMessagesClient = Nearby.getMessagesClient(
                            activity,
                            NearbyForegroundScanManager.getBleOptions()
                    )
                    nearbyMessagesClient.subscribe(
                            defaultMessageListener,
                            NearbyForegroundScanManager.getBleSubscribeOptions()
                    )
                            .addOnSuccessListener(
                                    OnSuccessListener {
                                        try {
                                            IWeechBookingManager.getInstance(SlitteApp.Companion.appContext!!)
                                                    .saveNearbyPermissionGrantedOnceSecure(
                                                            true
                                                    )
                                            // The subscription exists only for this check, so it
                                            // is removed right away. The service starts on
                                            // completion whether or not the unsubscribe succeeds.
                                            nearbyMessagesClient.unsubscribe(defaultMessageListener)
                                                    .addOnCompleteListener(
                                                            OnCompleteListener {
                                                                // continue starting service
                                                                innerStartService(context)
                                                            }
                                                    )
                                        } catch (e: Exception) {
                                            Log.w(TAG, e, "error in onSuccess()")
                                        }
                                    }
                            )
                            .addOnFailureListener(
                                    OnFailureListener {
                                        try {
                                            // Failure is recorded as not granted, so a later call
                                            // with a null activity will refuse to start.
                                            IWeechBookingManager.getInstance(SlitteApp.Companion.appContext!!)
                                                    .saveNearbyPermissionGrantedOnceSecure(
                                                            false
                                                    )
                                            stop(SlitteApp.Companion.appContext!!)
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                            Log.w(TAG, ex, "error in onFailure()")
                                        }
                                    }
                            )
                }
            }
        }
    }

    // endregion
    // region start/stop service
    fun destroy() {
        // Wrapped in try, so a null appContext or a stopService error is only logged.
        try {
            stop(SlitteApp.Companion.appContext!!)
        } catch (e: Exception) {
            Log.w(TAG, e, "error in onDestroy() (stop service)")
        }
    }

    private fun stop(context: Context) {
        // Acts only when the flag is set; a service that runs while the flag is false is not
        // stopped here.
        if (SingletonServiceManager.detectBeaconService) {
            val proService = Intent(context, DetectBeaconService::class.java)
            context.stopService(proService)
            SingletonServiceManager.detectBeaconService = false
        }
    }
    // endregion

    // region BLUETOOTH STATE CHANGE RECEIVER
    private val btStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A missing EXTRA_STATE defaults to -1. That value and the turning-on and turning-off
        // states fall through both branches, so they are ignored.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action ?: return
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d(TAG, "btStateReceiver, bt is OFF, stop service...")
                        stop(SlitteApp.Companion.appContext!!)
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "btStateReceiver, bt is ON, start service...")
                        // A null activity means no permission prompt from the receiver, and
                        // allowRestart true lets an already flagged service be started again.
                        startOrStopServiceBasedOnSharedPreferences(null, true)
                    }
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "btStateReceiver - error in onReceive")
            }
        }
    }

    private fun registerBluetoothStateReceiver(context: Context) {
        // The entry point passes the application context, so registration is not tied to an
        // activity's lifetime.
        synchronized(syncBtReceiverRegistered) {
            try {
                if (!btReceiverRegistered) {
                    context.registerReceiver(
                            btStateReceiver,
                            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                    )
                    btReceiverRegistered = true
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "registerReceiver() btStateReceiver error")
            }
        }
    }

    companion object {
        val TAG = DetectBeaconServiceHandler::class.java.simpleName
        private var instance: com.Renrivo.android.slitte.service.DetectBeaconServiceHandler? = null
        private val syncInstance = Any()

        /**
         * Creates the instance lazily under syncInstance. setInstance can replace or clear it
         * without that lock, and the next call after clearing creates a new handler.
         */
        fun getInstance(): DetectBeaconServiceHandler? {
            synchronized(syncInstance) {
                if (instance == null) {
                    instance = DetectBeaconServiceHandler()
                }
            }
            return instance
        }

        fun setInstance(value: DetectBeaconServiceHandler?) {
            instance = value
        }
    }
}
// endregion
