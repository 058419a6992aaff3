package com.Renrivo.android.slitte.web.call.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The page of the BLE call tests: a chayns web view whose chaynsApp bridge hands its calls to the BLE device factory. */
abstract class BlePageTest {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the providers
     * start before the activity and web view below are built.
     */
    init {
        AppHost.startProviders()
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = BaseChaynsWebView(activity).also { activity.setContentView(it) }
    private val calls = ChaynsCallsImpl(webView, activity, null, null)
    /**
     * Only the BLE device factory is registered, so every call the bridge routes can reach only
     * that factory.
     */
    private val bridge = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsBleDevicesFactory(calls))), calls)

    /** the page's call through its bridge; the JavaScript the page got last */
    protected fun page(json: String): String? {
        bridge.jsonCall(json)
        // Runs what the call queued on the main looper, so the page's answer has been evaluated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the newest script is kept; an earlier one from the same call is overwritten.
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * Empty rather than null before any script, so failure messages and text checks need no null
     * handling.
     */
    protected fun lastJs() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    /** Bluetooth on, scan and connect granted */
    protected fun adapter(): BluetoothAdapter {
        // Grants the newer scan and connect permissions and fine location, so checks pass on any
        // SDK level the test runs at.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        return adapter
    }

    /** lets the main looper run (and its clock go on by [clockStepMs] a turn) until [condition] holds */
    protected fun waitFor(clockStepMs: Long = 0, condition: () -> Boolean) = GattDevice.waitFor(clockStepMs, { lastJs() }, condition)
}

/**
 * A BLE device of the tests on Robolectric's shadow GATT: it advertises [advertised], the phone connects to its GATT
 * server with the [services] and their characteristics (readable and writable; the [notify] ones also notify), and every
 * characteristic holds its value of [values] to be read, and every
 * write is answered by the device's protocol ([answer], run on the main looper as the radio would deliver it), usually
 * with a notification ([notify]).
 */
internal class GattDevice(private val advertised: UUID, private val services: Map<UUID, List<UUID>>, private val notify: List<UUID>,
                          private val values: Map<UUID, ByteArray> = emptyMap(), private val answer: GattDevice.(UUID, ByteArray) -> Unit) {
    /** a device with one service */
    constructor(service: UUID, notify: List<UUID>, write: List<UUID>, answer: GattDevice.(UUID, ByteArray) -> Unit) :
        this(service, mapOf(service to notify + write), notify, emptyMap(), answer)

    lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback

    /** the device [name] at [mac] answers the phone's scan; the phone connects to it */
    fun appear(adapter: BluetoothAdapter, mac: String, name: String): BluetoothGatt {
        // A sighting reported before the phone's scan callback is registered would reach no one.
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val result = ScanResult(device, advertisement(advertised), -60, 0L)
        // The callbacks are copied first, so the list may change while it is walked, for example
        // by a callback that stops the scan.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        waitFor { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // The newest connection is the one the phone just opened.
        gatt = shadowOf(device).bluetoothGatts.last()
        services.forEach { (service, characteristics) ->
            val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            characteristics.forEach { uuid ->
                val notifies = uuid in notify
                val characteristic = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                    (if (notifies) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0), BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                values[uuid]?.let { characteristic.value = it }
                // The client configuration descriptor (0x2902) is where the phone switches
                // notifications on; without it those characteristics could not notify.
                if (notifies) characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
                gattService.addCharacteristic(characteristic)
                if (notifies) shadowOf(gatt).allowCharacteristicNotification(characteristic)
            }
            shadowOf(gatt).addDiscoverableService(gattService)
        }
        // The phone's callback is kept, then Radio takes its place. This must come before the
        // connection change, so that every callback from here on passes through Radio.
        app = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(Radio())
        // Connecting comes last, so service discovery finds every service registered above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    /** the device's characteristic [uuid], holding the value the phone reads */
    fun characteristic(uuid: UUID): BluetoothGattCharacteristic = gatt.services.firstNotNullOf { it.getCharacteristic(uuid) }

    /** the device notifies [value] on its characteristic [uuid] */
    fun notify(uuid: UUID, value: ByteArray) {
        val characteristic = characteristic(uuid)
        characteristic.value = value
        // Goes straight to the phone's callback, on the calling thread, without waiting for the
        // looper.
        app.onCharacteristicChanged(gatt, characteristic)
    }

    /** hands the phone the device's callbacks, once each, and the device each write the phone makes */
    private inner class Radio : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
        @Deprecated("the phone's library handles this form (the new one hands its value on to it)")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(gatt, characteristic, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Copied before the phone sees the write, since the characteristic's value may change
            // before the posted answer runs.
            val written = characteristic.value.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            // Posted, so the answer arrives on a later looper turn, after the write's own
            // callback.
            Handler(Looper.getMainLooper()).post { answer(characteristic.uuid, written) }
        }
    }

    companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** an advertisement that lists one 128-bit service UUID */
        fun advertisement(uuid: UUID): ScanRecord = ScanRecord.parseFromBytes(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
            .put(17).put(0x07).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array())

        /** lets the main looper run (its clock going on by [clockStepMs] a turn) until [condition] holds */
        fun waitFor(clockStepMs: Long = 0, message: () -> String = { "" }, condition: () -> Boolean) {
            // The limit is 10 s of wall time, not of the looper's clock.
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                // With a step of 0 only tasks already due run. A step moves the clock on, so
                // delayed tasks such as timeouts also fire.
                shadowOf(Looper.getMainLooper()).idleFor(clockStepMs, TimeUnit.MILLISECONDS)
                // Gives threads other than the main looper time to work.
                Thread.sleep(20)
            }
            // Checked once more, so a success just at the deadline still passes.
            assertTrue("condition not met in time: ${message()}", condition())
        }
    }
}
