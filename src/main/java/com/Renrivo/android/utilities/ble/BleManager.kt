/*
 * Advertises this device's person ID as an iBeacon and scans for nearby iBeacons through the
 * Kontakt SDK ProximityManager, keeping a map of seen devices and passing changes to registered
 * subscriptions. Beacon callbacks feed updateAirdentifyList, which adds or refreshes entries in
 * nearbyDevices. A 200 ms scheduled task (scanCheckRunner) turns those entries into discovered,
 * updated and lost events through checkDevices, and it also restarts the scanner from time to
 * time. When an API key is set, a second task polls the Kontakt cloud for pending beacon configs,
 * and updateKontaktIOBeaconConfig queues an update that starts the next time that beacon is heard.
 * The companion object holds the singleton, the shared key and timeouts, distance helpers and the
 * Google Nearby background and foreground subscriptions.
 */
package com.renrivo.android.utilities.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask.Status.FINISHED
import android.os.Build
import android.os.Handler

import androidx.core.content.ContextCompat

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageFilter
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener
import com.kontakt.sdk.android.ble.exception.ScanError
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.model.DeviceType
import com.kontakt.sdk.android.common.profile.IBeaconDevice
import com.kontakt.sdk.android.common.profile.IBeaconRegion
import com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.AirdentifyBeacon
import com.renrivo.android.utilities.ble.models.AirdentifyPerson
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.android.utilities.ble.models.KontaktConfigCheck
import com.renrivo.android.utilities.ble.models.isType
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.getBytes
import com.renrivo.utilities.helper.extensions.isPersonId
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

/**
 * Class for Bluetooth Low Energy devices
 */
@Suppress("unused")
class BleManager internal constructor(context: Context) {
    /**
     * Sentinel for "no cloud key", equal to the companion's initial kontaktIoApiKey. While the key
     * still equals it, cloud config polling is never scheduled and runPermissionCheck asks for no
     * network permissions.
     */
    private val NO_KONTAKT_API_KEY = "noApiKey"

    private val context: Context = context

    private var advertisingData: ByteArray? = null
    private var advertisingFlags = 0
    /**
     * Set by startScanner and cleared by stopScanner and stopAirdentifyScanning.
     * resumeAirdentifyScanning restarts only while it is true, and isScanning reports it.
     */
    private var scannerStarted: Boolean = false

    /**
     * Counts consecutive restartScanner calls. Only a restart on an already connected
     * ProximityManager sets it back to 0, and above 5 restartScanner returns without doing
     * anything.
     */
    private var restartScanCounter = 0
    /**
     * Start of the current scan period, refreshed by startScanner and onScanStart. scanCheckRunner
     * compares it against SCAN_RESTART_TIMEOUT to decide when to force a restart.
     */
    private var scanStartTime: Long = 0L

    // keys are the person ID or "major:minor" of the "Airdentify" objects
    private val nearbyDevices = ConcurrentHashMap<String, AirdentifyBase>()
    /**
     * Kontakt beacons whose cloud config should be polled, keyed by the beacon's uniqueId.
     * updateAirdentifyList adds entries when a beacon is first stored, and entries are removed
     * when the beacon is reported lost or after its config update task finishes.
     */
    private val checkForConfig = ConcurrentHashMap<String, KontaktConfigCheck>()

    /**
     * Assigned once in init; every scan start, stop and restart goes through it.
     */
    private lateinit var proximityManager: ProximityManager
    /**
     * Handle of the 200 ms check task, non-null while it is scheduled. startScanner schedules a
     * task only when this is null, so repeated starts do not stack tasks.
     */
    private var scanner: ScheduledFuture<*>? = null
    /**
     * Handle of the cloud config poll task, scheduled only when an API key is set and cancelled
     * with the scan task.
     */
    private var configChecker: ScheduledFuture<*>? = null
    /**
     * Listeners paired with their type filters. subscribeAirdentify uses contains(), so the
     * holder's equality decides what counts as a duplicate subscription.
     */
    private val scanSubscriptions = ArrayList<AirdentifySubscriptionHolder>(1)
    /**
     * Two threads, enough for scanCheckRunner and configCheckRunner to run side by side.
     */
    private val exService = ScheduledThreadPoolExecutor(2)

    /**
     * The bluetooth adapter, null if Bluetooth is not available on this device.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(mode = LazyThreadSafetyMode.NONE) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * Target of the shared AdvertiseCallback, replaced on every start, so the asynchronous start
     * result always goes to the most recent caller.
     */
    private var airdentifyAdvertiseResultCallback: BleMangerResult? = null

    /**
     * Callback handles airdentify ble advertise results/errors
     */
    private val airdentifyAdvertiseCallback: AdvertiseCallback? = if (Build.VERSION.SDK_INT >= 21) {
        object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                super.onStartSuccess(settingsInEffect)
                Log.i(TAG, "onStartSuccess: $settingsInEffect")
                airdentifyAdvertiseResultCallback?.onSuccess()
            }

            /**
             * The platform error code is passed through unchanged inside the message text.
             */
            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
                Log.e(TAG, "onStartFailure: $errorCode")
                airdentifyAdvertiseResultCallback?.onError("Advertising start failed (error code: $errorCode)")
            }
        }
    } else {
        null
    }

    /**
     * Runs once per instance, so KontaktSDK is initialised with whatever key the companion held
     * when the singleton was created. A key passed later to get() changes the companion field but
     * never reaches this call.
     */
    init {
        KontaktSDK.initialize(kontaktIoApiKey)
        proximityManager = ProximityManagerFactory.create(context)
        // Update callbacks use the same 200 value that startScanner uses as the scan-check period.
        proximityManager.configuration()
            .scanMode(ScanMode.BALANCED)
            .deviceUpdateCallbackInterval(200)
            .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)
        proximityManager.setIBeaconListener(createIBeaconListener())
        proximityManager.setScanStatusListener(createScanStatusListener())
    }

    /**
     * Turns the state of each stored device into subscription events and one batched list. With
     * force set, every live device (not expired, still in the history window) is reported again as
     * Discovered to every subscription, not only a new one, and no flags change. Without force,
     * the first matching case wins: a new device becomes Discovered and its newDevice flag is
     * cleared; a changed one becomes SignalChanged; an expired, not-yet-lost one becomes Lost and
     * is flagged. Devices past the history window are then dropped, and live ones that need it get
     * their average recomputed.
     */
    private fun checkDevices(force: Boolean) {
        val devices = ArrayList<Airdentify>()
        // ConcurrentHashMap iterators are weakly consistent, so removing entries inside this loop
        // does not throw and parallel beacon callbacks may or may not be seen in this pass.
        for ((key, device) in nearbyDevices) {
            if (force) {
                if (device.hasExpired() || device.outOfTimeRange()) {
                    continue
                }

                scanSubscriptions.forEach {
                    it.onAirdentifyDiscovered(device.id, device.rssi, device.type)
                }
                devices.add(device.getCbType(DiscoveryType.Discovered))
                continue
            }
            if (device.newDevice) {
                scanSubscriptions.forEach {
                    it.onAirdentifyDiscovered(device.id, device.rssi, device.type)
                }
                devices.add(device.getCbType(DiscoveryType.Discovered))
                device.newDevice = false
                continue
            }
            if (device.hasChanged()) {
                scanSubscriptions.forEach {
                    it.onAirdentifyUpdated(
                        device.id,
                        device.rssi,
                        device.type,
                        device.batteryPercent
                    )
                }
                devices.add(device.getCbType(DiscoveryType.SignalChanged))
                continue
            }
            // An expired device that is already flagged as lost falls through, so its entry is
            // removed once outOfTimeRange holds.
            if (device.hasExpired()) {
                if (device.lostDevice) {
                } else {
                    scanSubscriptions.forEach {
                        it.onAirdentifyLost(device.id, device.type)
                    }
                    devices.add(device.getCbType(DiscoveryType.Lost))
                    device.lostDevice = true
                    // Once lost, the beacon's cloud config is no longer polled. It is registered
                    // again only if it is stored again as a new entry after its old one has been
                    // dropped.
                    checkForConfig.remove(key)
                    continue
                }
            }
            if (device.outOfTimeRange()) {
                // remove old history (even for 'lost' devices)
                nearbyDevices.remove(key)
            } else if (device.needUpdate()) {
                if (device.lostDevice) {
                } else {
                    // recalc history
                    device.calcUpdate()
                    if (device.hasAvgChanged())
                        devices.add(device.getCbType(DiscoveryType.SignalChanged))
                }
            }
        }

        // A single array is built and shared by all subscriptions, and nothing is sent when no
        // device changed in this pass.
        if (devices.isNotEmpty()) {
            devices.trimToSize()
            val d = devices.toTypedArray()
            scanSubscriptions.forEach { it.onAirdentifyListUpdated(d) }
        }
    }

    private var kontaktBeaconUpdateTask: KontaktBeaconUpdateTask? = null
    private var kontaktBeaconUpdateParams: KontaktBeaconUpdateParams? = null

    /**
     * Runs every 5 s on the executor once an API key is set. It first retires a finished update
     * task: it marks that device expired, drops its config check, and clears the task and params
     * so updateKontaktIOBeaconConfig accepts a new request. It then gathers the uniqueIds whose
     * last check is older than CONFIG_CHECK_INTERVAL and asks the cloud for their pending configs.
     * Each returned config marks the matching nearby device as configPending, which is a
     * precondition for updateKontaktIOBeaconConfig.
     */
    private fun checkKontaktDeviceConfig() {
        if (kontaktBeaconUpdateTask?.status == FINISHED) {
            val deviceId = kontaktBeaconUpdateParams?.id
            if (!deviceId.isNullOrEmpty()) {
                nearbyDevices[deviceId]?.markExpired()
                if (checkForConfig.containsKey(deviceId)) {
                    checkForConfig.remove(deviceId)
                }
            }
            kontaktBeaconUpdateParams = null
            kontaktBeaconUpdateTask = null
        }

        val checkDevices = ArrayList<String>(0)
        for (check in checkForConfig) {
            // With CONFIG_CHECK_INTERVAL at 900000 ms, a check stamped at time T is selected again
            // on the first pass after T + 900000.
            if (System.currentTimeMillis() - check.value.lastConfigCheck > CONFIG_CHECK_INTERVAL) {
                checkDevices.add(check.value.uid)
            }
        }
        if (checkDevices.isEmpty()) {
            return
        }

        Log.v(TAG_KIO_CLOUD, "checkKontaktDeviceConfig: ${checkDevices.toTypedArray().contentToString()}")
        KontaktCloudFactory.create()
            .configs()
            .fetch()
            .type(DeviceType.BEACON)
            .withIds(checkDevices)
                .execute(object : CloudCallback<Configs> {
                    override fun onSuccess(configs: Configs?, cloudHeaders: CloudHeaders?) {
                        configs?.run {
                            for (config in content) {
                                checkForConfig[config.uniqueId]?.let {
                                    nearbyDevices[it.id]?.configPending = true
                                }
                            }
                        }
                        // update config check
                        for (check in checkForConfig) {
                            check.value.lastConfigCheck = System.currentTimeMillis()
                        }
                    }

                    // A failed fetch leaves the timestamps untouched, so the same uniqueIds are
                    // requested again on the next 5 s pass.
                    override fun onError(error: CloudError?) {
                        Log.w(TAG_KIO_CLOUD, "onError : ${error?.message}", LogData().add("error", error))
                    }
                })
    }

    /**
     * With notify set, sends a lost event for every stored device, including ones already reported
     * lost. With closing set, it empties both maps afterwards. The order matters: the events are
     * sent before the entries disappear.
     */
    private fun cleanDevices(notify: Boolean, closing: Boolean) {
        nearbyDevices.forEach {
            val device = it.value
            if (notify) {
                scanSubscriptions.forEach { sub ->
                    sub.onAirdentifyLost(device.id, device.type)
                }
            }
        }
        if (closing) {
            nearbyDevices.clear()
            checkForConfig.clear()
        }
    }

    /**
     * Builds a snapshot of live devices whose type matches the bit filter through isType. Nothing
     * changes state here, so it does not interfere with the newDevice or lostDevice bookkeeping.
     */
    private fun getDevices(filter: Int): ArrayList<Airdentify> {
        val devices = ArrayList<Airdentify>()
        for ((key, device) in nearbyDevices) {
            if (device.hasExpired() || device.outOfTimeRange()) {
                continue
            }

            if (device.type.isType(filter)) {
                devices.add(device.getCbType(DiscoveryType.Discovered))
            }
        }
        return devices
    }

    /**
     * Writes a companion field, so the value is shared by every device entry and not only by this
     * instance.
     */
    @Synchronized
    fun setRssiHistoryTimeout(timeout: Int) {
        nearbyHistoryTimeout = timeout
    }

    /**
     * Also writes a companion field. The default is 30000 ms, after which a device that has not
     * been seen counts as expired.
     */
    @Synchronized
    fun setDeviceLostTimeout(timeout: Int) {
        nearbyDeviceTimeout = timeout
    }

    /**
     * Will enable Scan Result logging.
     */
    private var logScanResults: Boolean = false
    /**
     * Only affects the verbose TAG_SCAN logs in updateAirdentifyList.
     */
    fun setScanResultLogging(enable: Boolean) {
        logScanResults = enable
    }

    /**
     * Returns false both when there is no adapter and when Bluetooth is already on, so false does
     * not mean Bluetooth is off. Otherwise it returns enable()'s result after blocking the caller
     * for 150 ms, and the adapter may still be switching on at that point.
     */
    fun enableBluetooth(): Boolean {
        if (bluetoothAdapter == null) {
            return false
        }
        if (bluetoothAdapter!!.isEnabled) {
            return false
        }

        Log.d(TAG, "enableBluetooth")
        val ret = bluetoothAdapter!!.enable()
        Wait.sleep(150)
        return ret
    }

    fun isBluetoothEnabled(): Boolean {
        if (bluetoothAdapter == null) {
            return false
        }
        return bluetoothAdapter!!.isEnabled
    }

    /**
     * Runs a permission check for the required permissions for this BleManager.
     *
     * @param activity  The calling activity that acts as the context of the permission check.
     * @param callback  Callback that returns true, when all requested permissions were verified.
     */
    fun runPermissionCheck(activity: Activity, callback: CheckPermissionResult) {
        // Only checks permissions and never requests them. The capacity of 6 is the most that can
        // be added: two Bluetooth permissions, two location permissions before Android M, and two
        // network permissions when a key is set. The callback gets true with an empty array when
        // nothing is missing.
        val needed = ArrayList<String>(6)

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.BLUETOOTH)
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_ADMIN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.BLUETOOTH_ADMIN)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Network permissions are needed only for the cloud config polling, which runs only when a
        // key is set.
        if (kontaktIoApiKey != NO_KONTAKT_API_KEY) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_NETWORK_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.ACCESS_NETWORK_STATE)
            }
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.INTERNET
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.INTERNET)
            }
        }

        needed.trimToSize()
        callback.onFinished(needed.size == 0, needed.toTypedArray())
    }

    /**
     * Start advertising as "airdentify" person or device.
     *
     * The ID should be of format "[0-9]{3}-[0-9]{5}" e.g. "123-45678".
     *
     * @param personId  The ID of the person or desired device.
     * @param result    The callback that receive success and error states.
     */
    fun startAirdentifyPersonAdvertising(personId: String, result: BleMangerResult) {
        startAirdentifyPersonAdvertising(personId, AdvertiseTxPower.Medium, result)
    }

    /**
     * The ID is checked with isPersonId before anything else. On a bad format the callback gets an
     * IllegalArgumentException and Bluetooth is not touched. A valid ID goes on to iBeacon
     * advertising.
     */
    fun startAirdentifyPersonAdvertising(
        personId: String,
        advertiseTxPower: AdvertiseTxPower = AdvertiseTxPower.Medium,
        result: BleMangerResult
    ) {
        if (!personId.isPersonId()) {
            // "123-45678"
            val error = IllegalArgumentException("The personId be of format '[0-9]{3}-[0-9]{5}' e.g. 123-45678")
            result.onError("Wrong format for personId: $personId", error)
            return
        }

        startAirdentifyBeaconAdvertising(personId, advertiseTxPower, result)
    }

    /**
     * Stopps advertising the "airdentify" person or device.
     */
    fun stopAirdentifyAdvertising() {
        stopAdvertising()
    }

    /**
     * Start scanning for other "airdentify" devices.
     *
     * You can also subscribe to all nearby "airdentify" devices with `subscribeAirdentify`.
     */
    @Deprecated(message = "I don't think it is useful")
    fun startAirdentifyScanning(notifyDiscovered: Boolean = true): Boolean {
        if (notifyDiscovered) {
            checkDevices(true)
        }
        return startScanner()
    }

    fun resumeAirdentifyScanning() {
        if (!scannerStarted) {
            return
        }
        startScanner()
    }

    /**
     * Stops the scanner and the check tasks but keeps subscriptions and known devices in place.
     */
    fun pauseAirdentifyScanning() {
        stopScanner()
    }

    /**
     * Stops scanning for other "airdentify" devices.
     *
     * If `notifyLost` is true, the subscriptions are notified that all known devices are lost.
     * If `cleanUp` is true, the known devices are removed.
     */
    fun stopAirdentifyScanning(notifyLost: Boolean = true, cleanUp: Boolean = false) {
        stopScanner()
        scannerStarted = false
        cleanDevices(notifyLost, cleanUp)
    }

    fun isScanning(): Boolean {
        return scannerStarted
    }

    /**
     * Subscribes for nearby "airdentify" devices.
     *
     * If `startScan` is true, then scanning will be started.
     */
    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true) {
        subscribeAirdentify(subscription, startScan, AirdentifyBase.Type.All.flag)
    }

    /**
     * This overload allows you to specify which type of Airdentify devices you want to subscribe to.
     *
     * If `startScan` is true, then scanning will be started.
     *
     * @param filter Bit-flag to filter for only include certain types of Airdentify devices.
     */
    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true, filter: Int = AirdentifyBase.Type.All.flag) {
        if (filter == AirdentifyBase.Type.Unknown.flag) {
            throw IllegalArgumentException("Filters cannot be 0")
        }

        val subHolder = AirdentifySubscriptionHolder(subscription, filter)
        if (scanSubscriptions.contains(subHolder)) {
            Log.v(TAG, "subscribe - already subscribed")
        } else {
            scanSubscriptions.add(subHolder)
            Log.v(TAG, "subscribe - new subscription")
        }

        checkDevices(true)
        if (startScan) {
            startScanner()
        }
    }

    /**
     * Will remove a filter listener for Airdentify devices.
     *
     * If `stopScan` is true, then scanning will be stopped, once the last filter was removed.
     */
    fun unsubscribeAirdentify(subscription: AirdentifySubscription, stopScan: Boolean = true) {
        var pos: AirdentifySubscriptionHolder? = null
        scanSubscriptions.forEach {
            if (it.subscription == subscription) {
                pos = it
            }
        }
        if (pos == null) {
            Log.v(TAG, "unsubscribeNearbyPersons - not subscribed")
            return
        }

        Log.v(TAG, "unsubscribeNearbyPersons")
        scanSubscriptions.remove(pos!!)
        if (scanSubscriptions.isEmpty() && stopScan) {
            stopScanner()
        }
    }

    /**
     * Stops scanning but sends no lost events and keeps stored devices.
     */
    fun clearAllAirdentifySubscriptions() {
        Log.i(TAG, "clearAllAirdentifySubscriptions")
        scanSubscriptions.clear()
        stopScanner()
    }

    /**
     * Returns a fresh array each call, or an empty array when no live device matches.
     */
    fun getCurrentDevices(filter: Int = AirdentifyBase.Type.All.flag): Array<Airdentify> {
        val devices = getDevices(filter)

        return if (devices.isNotEmpty()) {
            devices.trimToSize()
            devices.toTypedArray()
        } else {
            emptyArray()
        }
    }

    fun resetBluetooth(callback: BleMangerResult) {
        Log.w(TAG, "resetBluetooth - not implemented yet")
        callback.onError("not implemented yet")
    }

    /**
     * Only queues an update. The checks run in order: device known, Kontakt OS, config pending
     * from the cloud poll, distance at most 10, lastSeen at most 10000, and no task or params
     * pending. The stored params are picked up by updateAirdentify the next time the beacon with
     * that uid is heard, and checkKontaktDeviceConfig clears them once the task reports FINISHED.
     * A null uid throws here and is reported through callback.onError.
     */
    fun updateKontaktIOBeaconConfig(id: String, callback: BleMangerResult) {
        try {
            val device = nearbyDevices[id]
            if (device == null) {
                callback.onError("Device not found ($id).")
                return
            }
            if (device.os != Companion.OS_KONTAKT_IO) {
                callback.onError("Device $id is not a kontakt.io beacon!")
                return
            }
            if (!device.configPending) {
                callback.onError("Device config is up to date.")
                return
            }

            if (device.distance() > 10) {
                callback.onError("Device is too far away (${device.distance()}m).")
                return
            }
            if (device.lastSeen() > 10_000) {
                callback.onError("Last device connection to old (${device.lastSeen()}s).")
                return
            }
            if (kontaktBeaconUpdateTask != null) {
                if (kontaktBeaconUpdateTask?.status != FINISHED) {
                    callback.onError("Another update currently running. (1)")
                    return
                }
            }
            if (kontaktBeaconUpdateParams != null) {
                callback.onError("Another update currently running. (2)")
                return
            }

            kontaktBeaconUpdateParams = KontaktBeaconUpdateParams(id, device.uid!!, callback, context)
        } catch (e: Exception) {
            Log.w(TAG, e, "updateKontaktIOBeaconConfig")
            callback.onError(e.message ?: "Unknown Error", e)
        }
    }

    /**
     * Advertising stops first, then subscriptions are dropped and scanning stops, and finally both
     * maps are emptied without lost events.
     */
    fun close() {
        Log.i(TAG, "close")
        stopAdvertising()
        clearAllAirdentifySubscriptions()
        cleanDevices(false, true)
    }

    /**
     * Will add the advertising if necessary. Data should be a formated string like format "[0-9]{3}-[0-9]{5}" e.g. "123-45678"
     */
    private val iBeaconMagicNumber = byteArrayOf(0x02, 0x15)
    /**
     * Selects the ADVERTISE_PERSON_ID_IBEACON capability, the only one startAirdentifyAdvertising
     * acts on.
     */
    private fun startAirdentifyBeaconAdvertising(personId: String, advertiseTxPower: AdvertiseTxPower, cb: BleMangerResult) {
        startAirdentifyAdvertising(personId, BleCapabilities.ADVERTISE_PERSON_ID_IBEACON.flag, advertiseTxPower, cb)
    }

    /**
     * Success is not reported here. cb is stored as airdentifyAdvertiseResultCallback and receives
     * onSuccess or onError later from the shared AdvertiseCallback. Synchronous failures (old API
     * level, no advertiser, exceptions, unknown capability) go straight to cb.
     */
    private fun startAirdentifyAdvertising(data: String, capabilities : Int, advertiseTxPower: AdvertiseTxPower, cb: BleMangerResult?) {
        Log.d(TAG, "startAirdentifyAdvertising: $data - flags: ($capabilities) - txPower($advertiseTxPower)")

        if (Build.VERSION.SDK_INT < 21) {
            cb?.onError("BLE adverting is not supported on this device")
            return
        }

        // 0 to 3 match the AdvertiseSettings ADVERTISE_TX_POWER_ULTRA_LOW to
        // ADVERTISE_TX_POWER_HIGH constants used by setTxPowerLevel.
        val beaconTxPower =  when(advertiseTxPower) {
            AdvertiseTxPower.UltraLow-> 0
            AdvertiseTxPower.Low-> 1
            AdvertiseTxPower.Medium-> 2
            else-> 3
        }
        // The value written into the last field of the iBeacon payload, separate from the radio
        // power level set above.
        val advertiseDataTxPower = when(advertiseTxPower) {
            AdvertiseTxPower.UltraLow-> 0xA9F
            AdvertiseTxPower.Low-> 0xA8
            AdvertiseTxPower.Medium-> 0xB4
            else-> 0xBA
        }

        if (BleCapabilities.ADVERTISE_PERSON_ID_IBEACON.hasCapability(capabilities)) {
            val iBeaconData = getBeaconAdvertising(data,  advertiseDataTxPower)
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    // bluetoothLeAdvertiser is null when Bluetooth is off, which is reported to cb
                    // instead of throwing.
                    val bluetoothLeAdvertiser = if (bluetoothAdapter != null) bluetoothAdapter!!.bluetoothLeAdvertiser else null
                    if (bluetoothLeAdvertiser == null) {
                        cb?.onError("BLE advertising is not available (Bluetooth turned off?)")
                        return
                    }
                    val advertiseSettings = AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setConnectable(true)
                            .setTxPowerLevel(beaconTxPower)
                            .setTimeout(0)
                            .build()

                    val dataBuilder = AdvertiseData.Builder()
                            .addManufacturerData(76, iBeaconData)

                    val advertiseData = dataBuilder.build()
                    // Set before startAdvertising, so a result delivered right away still reaches
                    // this caller.
                    airdentifyAdvertiseResultCallback = cb

                    bluetoothLeAdvertiser?.startAdvertising(advertiseSettings, advertiseData, airdentifyAdvertiseCallback)
                } catch (e: Exception) {
                    Log.w(TAG, e, "startAirdentifyAdvertising failed")
                    cb?.onError("Unable to start advertising", e)
                }
            } else {
                cb?.onError("Not supported")
            }
        } else {
            Log.w(TAG, "startAirdentifyAdvertising - unknown advertising: $capabilities")
            cb?.onError("Unknown advertising")
        }
    }

    /**
     * Prepare data for iBeacon: magic number, proximity UUID, major (16 bit), minor (16 bit) and tx power (8 bit).
     */
    private fun getBeaconAdvertising(personId: String, txPower: Int): ByteArray {
        val majorMinor = Scramble.scramblePersonIdToMajorMinor(personId)

        return (
                iBeaconMagicNumber +
                UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android().getBytes() +
                majorMinor.first.toByteArray(16) +
                majorMinor.second.toByteArray(16) +
                txPower.toByteArray(8)
                )
    }

    /**
     * connect is called on every start and scanning begins only when the service is ready, so the
     * method returns before the scan is running. The check task starts after 200 ms and repeats
     * every 200 ms. The config task starts after 1 s and repeats every 5 s, and only when a key is
     * set. Neither is scheduled twice.
     */
    private fun startScanner(): Boolean {
        Log.v(TAG, "startScanner")
        scanStartTime = System.currentTimeMillis()
        proximityManager.connect(object : OnServiceReadyListener {
            override fun onServiceReady() {
                proximityManager.startScanning()
            }
        })

        if (scanner == null) {
            val scanCheckRunner = scanCheckRunner
            scanner = exService.scheduleWithFixedDelay(Runnable { scanCheckRunner() },
                200L, 200L,
                TimeUnit.MILLISECONDS
            )
        }
        if (kontaktIoApiKey != NO_KONTAKT_API_KEY && configChecker == null) {
            val configCheckRunner = configCheckRunner
            configChecker = exService.scheduleWithFixedDelay(Runnable { configCheckRunner() },
                1_000L, 5_000L,
                TimeUnit.MILLISECONDS
            )
        }

        scannerStarted = true
        return true
    }

    /**
     * cancel(true) may interrupt a check that is running. Clearing both handles lets the next
     * startScanner schedule fresh tasks.
     */
    private fun stopScanner() {
        Log.v(TAG, "stopScanner")
        scanner?.cancel(true)
        scanner = null
        configChecker?.cancel(true)
        configChecker = null

        proximityManager.stopScanning()
        proximityManager.disconnect()
        scannerStarted = false
    }

    /** Restarts the scanner on the main thread, gives up after more than 5 attempts without a restart */
    private fun restartScanner() {
        restartScanCounter++
        Log.v(TAG, "restartScanner ($restartScanCounter)")
        if (restartScanCounter > 5) {
            Log.e(TAG, "stuck in restartScanner() loop")
            return
        }

        // The work is posted to the main looper, so the ProximityManager calls do not run on the
        // executor thread that detected the timeout.
        val mainHandler = Handler(context.mainLooper)
        val myRunnable = object : Runnable {
            override fun run() {
                // When disconnected, it reconnects and runs a check once the service is ready. If
                // that check still finds the timeout passed, restartScanner is called again and
                // the counter keeps growing.
                if (!proximityManager.isConnected) {
                    proximityManager.connect(object : OnServiceReadyListener {
                        override fun onServiceReady() {
                            scanCheckRunner()
                        }
                    })
                } else {
                    proximityManager.restartScanning()
                    restartScanCounter = 0
                }
            }
        }
        mainHandler.post(myRunnable)
    }

    /**
     * Clears the advertising fields even before Android 21. It stops using the same callback
     * object that started advertising.
     */
    private fun stopAdvertising() {
        advertisingData = null
        advertisingFlags = 0

        if (Build.VERSION.SDK_INT < 21 || airdentifyAdvertiseCallback == null) {
            return
        }

        val bluetoothLeAdvertiser = if (bluetoothAdapter != null) bluetoothAdapter!!.bluetoothLeAdvertiser else null
        bluetoothLeAdvertiser?.stopAdvertising(airdentifyAdvertiseCallback)
    }



    /**
     * Both the discovered and updated callbacks go through updateAirdentify, so a beacon is stored
     * the first time it is heard either way.
     */
    private fun createIBeaconListener(): IBeaconListener {
        return object : SimpleIBeaconListener()
        {
            /**
             * Called when [IBeaconDevice] was discovered during scanning.
             *
             * @param iBeacon [IBeaconDevice] instance containing parcelable data.
             * @param region [IBeaconRegion] instance containing defined [com.kontakt.sdk.android.common.profile.IBeaconDeviceFilter].
             */
            override fun onIBeaconDiscovered(iBeacon: IBeaconDevice, region: IBeaconRegion) {
                updateAirdentify(iBeacon)
            }

            /**
             * Called when discovered [IBeaconDevice] was updated during scanning.
             *
             * @param iBeacons List of [IBeaconDevice].
             * @param region [IBeaconRegion] instance containing defined [com.kontakt.sdk.android.common.profile.IBeaconDeviceFilter].
             */
            override fun onIBeaconsUpdated(iBeacons: MutableList<IBeaconDevice>?, region: IBeaconRegion) {
                if (iBeacons != null && iBeacons.isNotEmpty()) {
                    for (bcn in iBeacons) {
                        updateAirdentify(bcn)
                    }
                }
            }

            private fun updateAirdentify(device: IBeaconDevice) {
                // The proximity UUID decides the OS tag. Any other UUID is logged and ignored, so
                // only these three beacon kinds ever reach nearbyDevices.
                val os = when(device.proximityUUID) {
                    UUIDs.getChaynsBeaconProximityUUID() -> OS_KONTAKT_IO
                    UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS() -> OS_IOS
                    UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android() -> OS_ANDROID
                    else -> OS_UNKNOWN
                }
                if (os == OS_UNKNOWN) {
                    Log.v(TAG, "unknown iBeacon: $device")
                    return
                }
                // When a queued Kontakt update targets this beacon, the newest sighting is stored
                // in the params and the task is started only once, guarded by inProgress. The
                // sighting is still added to the device list below.
                if (os == OS_KONTAKT_IO && kontaktBeaconUpdateParams != null) {
                    if (kontaktBeaconUpdateParams?.uid == device.uniqueId) {
                        kontaktBeaconUpdateParams?.device = device
                        try {
                            if (!kontaktBeaconUpdateParams!!.inProgress) {
                                kontaktBeaconUpdateParams!!.setStarted()
                                kontaktBeaconUpdateTask = KontaktBeaconUpdateTask(kontaktBeaconUpdateParams!!)
                                kontaktBeaconUpdateTask?.execute()
                            }
                        } catch (e: Throwable) {
                            Log.w(TAG, e, "updateAirdentify - updateDeviceConfig")
                        }
                    }
                }

                updateAirdentifyList(
                    device.address,
                    device.uniqueId,
                    os,
                    device.major,
                    device.minor,
                    device.rssi,
                    device.txPower,
                    device.batteryPower
                )
            }
        }
    }

    /**
     * Only onScanStart and onScanError affect state. The first refreshes the restart timer from
     * the real scan start, and the second forwards the message to every subscription.
     */
    private fun createScanStatusListener(): ScanStatusListener {
        return object : ScanStatusListener {
            override fun onMonitoringCycleStop() {
                Log.d(TAG, "onMonitoringCycleStop")
            }

            override fun onScanStop() {
                Log.d(TAG, "onScanStop")
            }

            override fun onMonitoringCycleStart() {
                Log.d(TAG, "onMonitoringCycleStart")
            }

            override fun onScanStart() {
                Log.d(TAG, "onScanStart")
                scanStartTime = System.currentTimeMillis()
            }

            override fun onScanError(scanError: ScanError?) {
                Log.e(TAG, "onScanError: " + scanError?.message)
                val errorMsg = if (scanError?.message != null)
                    "scanner error: " + scanError?.message
                else
                    "unknown scanner error"
                scanSubscriptions.forEach { it.onError(errorMsg, true, true) }
            }
        }
    }

    /**
     * Adds a newly seen device to the list of known devices or updates the known one.
     * The list is keyed by the person ID or "major:minor" of the device.
     *
     * @param mac - string of mac address, can be `null`
     * @param uniqueId - unique ID of the device, can be `null`
     */
    private fun updateAirdentifyList(
        mac: String?,
        uniqueId: String?,
        os: String,
        major: Int,
        minor: Int,
        rssi: Int,
        advertisedTxPower: Int,
        battery: Int
    ) {
        var txPower = advertisedTxPower
        val majorMinor = if (os == OS_ANDROID || os == OS_IOS) {
            Scramble.unscramblePersonId(major, minor)
        } else {
            formatDeviceId(major, minor)
        }
        var unId = majorMinor
        if (!uniqueId.isNullOrEmpty()) {
            unId = uniqueId
        }
        var id = unId
        if (!mac.isNullOrEmpty()) {
            id = mac
        }

        // Applies only when the device is first stored, because the update path never passes
        // txPower.
        if (txPower == -12 && os == OS_ANDROID) {
            txPower = -76
        }

        if (nearbyDevices.containsKey(majorMinor) && nearbyDevices[majorMinor] != null) {
            nearbyDevices[majorMinor]!!.update(rssi, battery)
            if (logScanResults) Log.v(TAG_SCAN, "updateAirdentifyList - update: ${nearbyDevices[majorMinor]}")
        } else {
            val device = when(os) {
                OS_ANDROID, OS_IOS -> AirdentifyPerson(id, os, majorMinor, rssi, txPower)
                else -> AirdentifyBeacon(
                    id,
                    os,
                    major,
                    minor,
                    unId,
                    rssi,
                    txPower,
                    battery
                )
            }

            // A negative battery reading leaves batteryPercent as the constructor set it.
            if (battery >= 0) {
                device.batteryPercent = battery
            }
            nearbyDevices[majorMinor] = device
            if (logScanResults) Log.v(TAG_SCAN, "updateAirdentifyList - added:  $device")

            // A config check is registered only with a key set, for a Kontakt beacon with both MAC
            // and uniqueId, when the device is first stored and not already tracked.
            if (kontaktIoApiKey == NO_KONTAKT_API_KEY) {
            } else if (os == OS_KONTAKT_IO && mac != null &&
                uniqueId != null && !checkForConfig.containsKey(uniqueId)) {
                checkForConfig[uniqueId] = KontaktConfigCheck(majorMinor, mac, uniqueId)
            }
        }
    }

    /**
     * Throwables are caught because ScheduledThreadPoolExecutor cancels later runs of a
     * fixed-delay task once one run throws.
     */
    private val scanCheckRunner = {
        try {
            checkDevices(false)

            if (System.currentTimeMillis() - scanStartTime > SCAN_RESTART_TIMEOUT) {
                // With SCAN_RESTART_TIMEOUT at 1200000 ms, scanStartTime is set to now − 1185000,
                // so another restart is attempted after 15000 ms unless onScanStart resets the
                // timer first.
                scanStartTime = System.currentTimeMillis() - (SCAN_RESTART_TIMEOUT - 15000L)
                restartScanner()
            }
        } catch (e: Throwable) {
            Log.e(TAG, e, "scanCheckRunner")
        }
    }

    /** kontaktio cloud config check */
    private val configCheckRunner = {
        try {
            checkKontaktDeviceConfig()
        } catch (e: Throwable) {
            Log.e(TAG, e, "configCheckRunner")
        }
    }

    /**
     * The singleton is built by SingletonHolder with the BleManager constructor, and the companion
     * fields are shared by it.
     */
    companion object: SingletonHolder<BleManager, Context>(::BleManager) {
        private const val TAG = "com.renrivo.android.utilities.ble.BleManager"
        private const val TAG_SCAN = "com.renrivo.android.utilities.ble.BleManager.BleScan"
        private val TAG_KIO_CLOUD = "com.renrivo.android.utilities.ble.Kontaktio.Cloud"
        /**
         * calculateDistance returns -1 for results at or above this bound.
         */
        private val MaxDistance = 250

        /**
         * Non-null while a background Nearby subscription is active, and used to unsubscribe it.
         */
        private var backgroundScanPending: PendingIntent? = null

        /**
         * Non-null while a foreground Nearby subscription is active.
         */
        @SuppressLint("StaticFieldLeak")
        private var foregroundMessageListener: NearbyMessageListener? = null

        const val CONFIG_CHECK_INTERVAL = 15 * 60 * 1000 // check config every 15 min

        const val OS_KONTAKT_IO = "kontakt"
        const val OS_ANDROID = "android"
        const val OS_IOS = "ios"
        const val OS_UNKNOWN = "n/a"

        const val SCAN_RESTART_TIMEOUT = 20 * 60 * 1000   // scanner will restart after 20 min

        /**
         * Shared key that get and tryGet overwrite whenever a non-null key is passed.
         */
        private var kontaktIoApiKey = "noApiKey"
        internal var nearbyDeviceTimeout: Int = 30 * 1000   // default is 30000ms
        internal var nearbyHistoryTimeout: Int = 60 * 1000  // default is 60s

        @JvmStatic
        fun calculateDistance(rssi: Int, txPower: Int): Double {
            if (rssi >= 0 || txPower >= 0) {
                return -1.0
            }

            var distance: Double
            val ratio_db = rssi * 1.0 / txPower

            if (ratio_db < 1.0)
                distance = Math.pow(ratio_db, 10.0)
            else {
                val d = (0.89976) * Math.pow(ratio_db, 7.7095) + 0.111
                distance = d
            }

            distance = if (distance < MaxDistance.toDouble()) distance else -1.0

            return distance
        }

        @JvmStatic
        fun calculateRssiPercentage(rssi: Int): Int {
            var percentage = 0

            if (rssi < -50) {
                if (rssi > -100) {
                    percentage = (rssi + 100) * 2;
                }
            } else {
                percentage = 100;
            }

            return percentage
        }

        @JvmStatic
        fun formatDeviceId(major: Int, minor: Int): String {
            return "$major:$minor"
        }

        @JvmStatic
        operator fun get(context: Context, kontaktIoApiKey: String? = null): BleManager {
            if (kontaktIoApiKey != null) this.kontaktIoApiKey = kontaktIoApiKey
            return BleManager.getInstance(context)
        }

        /**
         * Gets BleManger from context, without allowing any exception.
         * If associated InitError is present, it will print stack trace.
         */
        @JvmStatic
        fun tryGet(context: Context, kontaktIoApiKey: String? = null): BleManager? {
            if (kontaktIoApiKey != null) this.kontaktIoApiKey = kontaktIoApiKey
            val bleManager = BleManager.tryGetInstance(context)
            if (bleManager == null && initError != null) {
                Log.e(TAG, initError!!)
                println("ERROR: ${initError?.message}")
                initError?.printStackTrace()
            }
            return bleManager
        }

        /** Attempts to enable background BLE scanning. */
        @JvmStatic
        fun startNearbyBackgroundScanning(context: Context, subscription: NearbySubscription) {
            // Filters on all three proximity UUIDs that updateAirdentify recognises, with no major
            // or minor restriction.
            val filter = MessageFilter.Builder()
                .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(), null, null)
                .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android(), null, null)
                .includeIBeaconIds(UUIDs.getChaynsBeaconProximityUUID(), null, null)
                .build()

            val options: SubscribeOptions = SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(filter)
                .setCallback(BleManagerBackgroundSubscribeCallback(subscription))
                .build()

            // The receiver is registered on NearbyBeaconService before the subscription starts, so
            // results delivered to the service have somewhere to go.
            val receiver = NearbySubscriptionReceiver(Handler(context.mainLooper))
            receiver.setSubscription(subscription)
            NearbyBeaconService.setReceiver(receiver)

            // Only one background subscription is kept; an earlier one is cancelled before the new
            // PendingIntent is created.
            if (backgroundScanPending != null) {
                stopNearbyBackgroundScanning(context)
            }

            val intent = Intent(context, NearbyBeaconService::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot for the
            // service on every call.
            backgroundScanPending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            Nearby.getMessagesClient(context).subscribe(backgroundScanPending!!, options)
        }

        /** Disables background BLE scanning. */
        @JvmStatic
        fun stopNearbyBackgroundScanning(context: Context) {
            // Does nothing when no background subscription is active.
            if (backgroundScanPending != null) {
                Nearby.getMessagesClient(context).unsubscribe(backgroundScanPending!!)
                backgroundScanPending = null
            }
        }

        /**
         * Attempts to enable foreground subscription for BLE scanning.
         * The given subscription will receive events for detected devices once Foreground scanning is turned on.
         */
        @JvmStatic
        fun startNearbyForegroundScanning(context: Context, subscription: NearbyForegroundSubscription) {
            val filter = MessageFilter.Builder()
                    .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(), null, null)
                    .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android(), null, null)
                    .includeIBeaconIds(UUIDs.getChaynsBeaconProximityUUID(), null, null)
                    .build()
            val options: SubscribeOptions = SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setFilter(filter)
                    .setCallback(BleManagerForegroundSubscribeCallback(subscription))
                    .build()

            // Only one foreground listener is kept; an earlier one is unsubscribed before it is
            // replaced.
            if (foregroundMessageListener != null) {
                stopNearbyForegroundScanning(context)
            }

            // The listener wraps a receiver bound to the given subscription, so Nearby messages
            // are passed on to it while the listener is subscribed.
            foregroundMessageListener = NearbyMessageListener(BleManagerForegroundMessageReceiver(subscription))
            Nearby.getMessagesClient(context).subscribe(foregroundMessageListener!!, options)
        }

        /** Disables foreground BLE scanning. */
        @JvmStatic
        fun stopNearbyForegroundScanning(context: Context) {
            // Does nothing when no foreground listener is active.
            if (foregroundMessageListener != null) {
                Nearby.getMessagesClient(context).unsubscribe(foregroundMessageListener!!)
                foregroundMessageListener = null
            }
        }
    }
}
