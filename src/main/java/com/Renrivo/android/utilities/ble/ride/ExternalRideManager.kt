package com.renrivo.android.utilities.ble.ride

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.isSet
import com.renrivo.utilities.helper.extensions.toInt
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * A singleton to connect and transmit data to an external ride server
 */
class ExternalRideManager private constructor(private var context: Context) {

    companion object : SingletonHolder<ExternalRideManager, Context>(::ExternalRideManager) {

        private const val TAG = "com.renrivo.android.utilities.ble.ride.ExternalRideManager"

        /**
         * Returns a singleton
         * @param context Context which can be used to access [Context.BLUETOOTH_SERVICE] and [Context.LOCATION_SERVICE]
         * @return A singleton of [ExternalRideManager]
         */
        @JvmStatic
        fun get(context: Context): ExternalRideManager {
            return getInstance(context)
        }

    }

    //Connection
    private var externalServerGatt: BluetoothGatt? = null

    //Command queue
    private val actionQueue = mutableListOf<ExternalRideServerAction>()
    private var isBluetoothReceiverRegistered = false
    private var statusCallback: ExternalRideServerStatusCallback? = null

    //Required services
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    //Scan results
    private var isConnecting = false
    private var targetServer: String? = null

    @Synchronized
    private fun connectToServer(device: BluetoothDevice) {
        // Scan results keep arriving while a connection is pending, so this flag and the lock make
        // sure only the first match calls connectGatt. The flag is cleared again on connect, on
        // disconnect and whenever the connection is torn down.
        if (!isConnecting) {
            isConnecting = true
            Log.i(TAG, "Connecting to device...")
            statusCallback?.onChange(ExternalRideServerStatus.CONNECTING)
            // autoConnect is false, so this makes a direct connection attempt to the device just
            // found.
            device.connectGatt(context, false, gattCallback)
        }
    }

    /**
     * A null adapter means the device has no Bluetooth, and counts as disabled.
     */
    private fun isBluetoothEnabled() = bluetoothAdapter?.isEnabled ?: false

    /**
     * Only the GPS provider is checked; scanning is skipped while it is off.
     */
    private fun isLocationEnabled() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun startScan() {
        if (isBluetoothEnabled() && isLocationEnabled()) {
            Log.i(TAG, "Starting Scanner")
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
            statusCallback?.onChange(ExternalRideServerStatus.SCANNING)
        } else {
            Log.i(TAG, "Scanner not started because some services are disabled.", LogData()
                .add("bluetooth", isBluetoothEnabled())
                .add("location", isLocationEnabled())
            )
        }
    }

    private fun executeQueueActions() {
        if (actionQueue.isEmpty()) {
            return
        }

        // Actions run in FIFO order and each is removed before it is checked, so an action that
        // fails any check below is discarded rather than retried.
        val action = actionQueue.removeAt(0)
        Log.i(TAG, "Executing next action in queue", LogData().add("characteristic", action))

        val service = externalServerGatt?.getService(UUIDs.bleRideServerService)
        // Returning here leaves the remaining actions queued without starting any of them; they
        // run only when a later call or service discovery drains the queue again.
        if (service == null) {
            Log.w(TAG, "Could not find ride server service")
            return
        }

        //Get requested characteristic
        val characteristic = when {
            action.action == UUIDs.bleRideChrUnlock -> service.getCharacteristic(UUIDs.bleRideChrUnlock)
            action.action == UUIDs.bleRideChrPower -> service.getCharacteristic(UUIDs.bleRideChrPower)
            action.action == UUIDs.bleRideChrDrive -> service.getCharacteristic(UUIDs.bleRideChrDrive)
            else -> null
        }
        if (characteristic == null) {
            Log.w(TAG, "Unknown action in queue", LogData().add("characteristic", action))
            return
        }

        //Write data to characteristic
        characteristic.value = action.value
        val success = externalServerGatt?.writeCharacteristic(characteristic)
        if (success == true) {
            Log.i(TAG, "Successfully executed action", LogData().add("characteristic", action))

            //Report the new state of the written characteristic
            when (characteristic.uuid) {
                UUIDs.bleRideChrUnlock -> statusCallback?.onChange(ExternalRideServerStatus.UNLOCKED)
                UUIDs.bleRideChrPower -> statusCallback?.onChange(
                    if (characteristic.value?.isSet(0) == true) {
                        ExternalRideServerStatus.PWR_ON
                    } else {
                        ExternalRideServerStatus.PWR_OFF
                    }
                )
                UUIDs.bleRideChrDrive -> {
                    // Any drive value other than 1 or 2 is reported as neutral; a null value
                    // reports nothing.
                    characteristic.value?.toInt()?.let {
                        statusCallback?.onChange(
                            when (it) {
                                1 -> ExternalRideServerStatus.DRIVE_FORWARD
                                2 -> ExternalRideServerStatus.DRIVE_BACKWARD
                                else -> ExternalRideServerStatus.DRIVE_NEUTRAL
                            }
                        )
                    }
                }
            }
        } else {
            Log.i(TAG, "Could not execute characteristic", LogData().add("characteristic", action))
            statusCallback?.onChange(ExternalRideServerStatus.ERROR)
        }

        //Attempt the next command now if this write was not started, if the queue is not empty.
        //Otherwise the next command is attempted once the write completes.
        if (success != true && actionQueue.isNotEmpty()) {
            executeQueueActions()
        }
    }

    /**
     * Checks if the device has Bluetooth & Location enabled. If this is not the case, it will prompt the user
     * through the given [activity] reference, which is expected to forward the result to [onResultCode].
     * The [requestCode] will be used for the startActivityForResult method, which will allow the result to be
     * matched properly.
     */
    fun checkBluetoothAndLocation(activity: Activity, requestCode: Int) {
        //First start location
        if (!isLocationEnabled()) {
            Log.i(TAG, "Location access is not enabled. Requesting...")

            //Create settings request
            val locationRequest = LocationRequest.create().apply {
                // Low power priority is enough here, because the request only serves to turn
                // location settings on.
                priority = LocationRequest.PRIORITY_LOW_POWER
            }
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).apply {
                setAlwaysShow(true)
            }

            //Create and send request to user
            val task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())
            //Wait for complete and process result
            task.addOnCompleteListener { task ->
                try {
                    // getResult throws ApiException when the current settings do not satisfy the
                    // request.
                    task.getResult(ApiException::class.java)
                } catch (exception: ApiException) {
                    when (exception.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            try {
                                Log.i(TAG, "Location resolution required. Starting...")
                                (exception as ResolvableApiException).startResolutionForResult(activity, requestCode)
                            } catch (e: IntentSender.SendIntentException) {
                                Log.i(TAG, "Pending location request is unable to complete.")
                            }
                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(TAG, "Location not available on device")
                    }
                }
            }
        }

        //Then check if Bluetooth is available
        val bluetoothAdapter = this.bluetoothAdapter
        // Without an adapter there is nothing to enable, so no prompt is shown.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            Log.i(TAG, "Bluetooth is disabled. Requesting...")

            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            ActivityCompat.startActivityForResult(activity, enableBtIntent, requestCode, null)
        }
    }

    /**
     * Forwards actions to the ride server on the passed device
     * @param deviceName Name of the device running the ride server
     * @param actions Actions to forward to the ride server
     * @param rideServerStatusCallback An implementation that receives the ride server status updates
     */
    fun forwardRideAction(
        deviceName: String,
        actions: List<ExternalRideServerAction>,
        rideServerStatusCallback: ExternalRideServerStatusCallback
    ) {
        if (actions.isEmpty()) {
            Log.w(TAG, "Attempted to forward empty action list")
            return
        }
        // Each call replaces the callback, so only the latest caller receives status updates.
        statusCallback = rideServerStatusCallback
        // New actions are appended after any that are still pending from earlier calls.
        actionQueue.addAll(actions)

        //Register bluetooth state change listener, if we have not done this yet
        if (!isBluetoothReceiverRegistered) {
            isBluetoothReceiverRegistered = true
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(bluetoothReceiver, filter)
        }

        if (externalServerGatt == null) {
            Log.i(TAG, "No GATT connection found")
            targetServer = deviceName
            startScan()
        } else if (targetServer != deviceName) {
            Log.i(
                TAG, "Target device has changed", LogData()
                    .add("oldDevice", targetServer)
                    .add("newDevice", deviceName)
            )
            //Disconnect from old device
            externalServerGatt?.close()
            externalServerGatt = null
            isConnecting = false
            //Switch scanning target
            targetServer = deviceName
            startScan()
        } else {
            // This path is taken only when a connection to the same server already exists, so the
            // queue can be drained right away.
            executeQueueActions()
        }
    }

    /**
     * Disconnects any ble communication and unregisters receivers
     */
    fun destroy() {
        externalServerGatt?.close()
        externalServerGatt = null
        isConnecting = false
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards it.
        if (isBluetoothReceiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver)
        }
        isBluetoothReceiverRegistered = false
    }

    /**
     * Should the activity choose to request Location
     * & Bluetooth access, the result should be forwarded here
     */
    fun onResultCode(resultCode: Int) {
        // Both prompts share one request code, so this can run once per prompt. Scanning starts
        // only after both services are on; otherwise it waits for the other result.
        if (resultCode == Activity.RESULT_OK) {
            if (isLocationEnabled() && isBluetoothEnabled()) {
                Log.i(TAG, "Bluetooth and GPS were enabled.")
                startScan()
            }
        } else {
            // Any result other than RESULT_OK tears down the connection and the receiver.
            Log.i(TAG, "Required service was denied. Closing")
            destroy()
            statusCallback?.onChange(ExternalRideServerStatus.SERVICE_DENIED)
        }
    }

    /**
     * Handles Bluetooth state changes
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing state extra is treated as STATE_OFF.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                BluetoothAdapter.STATE_OFF -> {
                    Log.i(TAG, "Bluetooth was disabled")
                    // The queue survives Bluetooth being switched off, and the STATE_ON branch
                    // scans again for the same target.
                    externalServerGatt?.close()
                    externalServerGatt = null
                    isConnecting = false
                    statusCallback?.onChange(ExternalRideServerStatus.DISCONNECTED)
                }
                BluetoothAdapter.STATE_ON -> {
                    Log.i(TAG, "Bluetooth was reactivated")
                    startScan()
                }
            }
        }
    }

    /**
     * Handles Scan results and triggers the connection to the external server
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, scanData: ScanResult?) {
            // A device qualifies only if its advertisement lists the ride service UUID and its
            // name equals targetServer.
            if (scanData != null && scanData.device != null && scanData.scanRecord?.serviceUuids != null) {
                val hasService = scanData.scanRecord!!.serviceUuids.any { it.uuid == UUIDs.bleRideServerService }
                // This reads isConnecting outside the lock, but connectToServer checks it again
                // under the lock.
                if (!isConnecting && hasService) {
                    if (scanData.device.name != null && scanData.device.name == targetServer) {
                        Log.i(TAG, "Found device", LogData().add("deviceName", scanData.device.name))
                        connectToServer(scanData.device)
                    }
                }
            }
        }
    }

    /**
     * Handles GATT connections
     */
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        /**
         * Finds our ride service and saves the resulting service
         * for later communication
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (gatt == null) {
                return
            }

            for (service in gatt.services) {
                if (service.uuid == UUIDs.bleRideServerService) {
                    Log.i(TAG, "Discovered ride server service")
                    // The connection is kept only once it exposes the ride service. Queued actions
                    // start only from this point.
                    externalServerGatt = gatt
                    statusCallback?.onChange(ExternalRideServerStatus.READY)
                    executeQueueActions()
                }
            }
            // A connection that lacks the ride service is closed, so it is not left open.
            if (externalServerGatt != gatt) gatt.close()
        }

        /**
         * Continues with the next queued action once a write has completed
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // GATT callbacks arrive off the main thread, so the next action is posted to the main
            // looper to keep queue handling on the same thread as the callers that fill the queue.
            Handler(Looper.getMainLooper()).post { executeQueueActions() }
        }

        /**
         * Checks the present connection state and either starts searching
         * for services or starts scanning again, depending on the state
         */
        override fun onConnectionStateChange(
            gatt: BluetoothGatt?,
            status: Int,
            newState: Int
        ) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "Successfully connected to device")
                    statusCallback?.onChange(ExternalRideServerStatus.CONNECTED)
                    gatt?.discoverServices()
                    // Scanning stops once a connection exists; it restarts on disconnect or when
                    // Bluetooth is switched back on.
                    bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback) //Stop scanning
                    isConnecting = false
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "Disconnected from device")
                    gatt?.close()
                    externalServerGatt?.close()
                    externalServerGatt = null
                    isConnecting = false
                    // The action queue is not cleared on disconnect, so pending actions run after
                    // reconnecting to the same targetServer.
                    if (isBluetoothEnabled()) {
                        startScan() //Start scanning again (if possible)
                    }
                }
            }
        }
    }

}
