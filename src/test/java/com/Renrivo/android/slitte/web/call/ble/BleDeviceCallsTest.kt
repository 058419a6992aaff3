package com.Renrivo.android.slitte.web.call.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.labs.pslocklibrary.PsLockUtil
import com.renrivo.labs.vanmoof.VanMoofProfiles.ElectrifiedSX3
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.extremelineheater.ElHeaterModule
import com.renrivo.labs.ibeacon.IBeaconModule
import com.renrivo.labs.iweechlibrary.IWeechModule
import com.renrivo.labs.mokoplug.MokoplugModule
import com.renrivo.labs.omnilibrary.OmniModule
import com.renrivo.labs.pslocklibrary.PsLockModule
import com.renrivo.labs.vanmoof.VanMoofModule
import com.renrivo.labs.vianslock.ViansLockModule
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterModule
import java.lang.reflect.Modifier
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A page's BLE device calls through the chaynsApp bridge reach the device factory the web views register. */
@RunWith(RobolectricTestRunner::class)
class BleDeviceCallsTest {

    init {
        AppHost.startProviders()
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = BaseChaynsWebView(activity).also { activity.setContentView(it) }
    private val calls = ChaynsCallsImpl(webView, activity, null, null)
    private val bridge = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsBleDevicesFactory(calls))), calls)

    /** each test is a fresh start of the app: no device module of an earlier one (they keep its Bluetooth adapter) */
    @Before
    @After
    fun freshDeviceModules() {
        listOf(DeviceControlApp::class.java, IWeechModule::class.java, PsLockModule::class.java, OmniModule::class.java, ViansLockModule::class.java,
            IBeaconModule::class.java, MokoplugModule::class.java, ZimoScooterModule::class.java, VanMoofModule::class.java, ElHeaterModule::class.java).forEach { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
        }
    }

    private fun page(json: String): String? {
        bridge.jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun storedIWeechBookingsAreKeptForTheAutoUnlock() {
        val js = page("""{"action":251,"value":{"callback":"window.onStored","bookings":[
            {"id":"b1","bikeName":"iWeech-1","bleAuthKey":"k1","beaconId":"beacon-1"},{"id":"b2","bikeName":"iWeech-2"}]}}""")
        assertTrue(js, js!!.contains("\"storedBookings\":2"))
        val manager = IWeechBookingManager.getInstance(RuntimeEnvironment.getApplication())
        assertEquals(listOf("b1", "b2"), manager.currentBookings.map { it.id })
        assertEquals("iWeech-1", manager.getSavedBookingByBeaconId("BEACON-1").bikeName)
    }

    @Test
    fun beaconSearchIsSavedForTheDetectService() {
        page("""{"action":261,"value":{"beaconIds":["12345-67"],"timeout":60,"notificationTitle":"Door"}}""")
        val saved = DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch()!!
        assertArrayEquals(arrayOf("12345-67"), saved.detectBeaconCall!!.beaconIds)
        assertEquals("Door", saved.detectBeaconCall!!.notificationTitle)
    }

    @Test
    fun psLockIsUnlockedWithTheKeyThePageSends() {
        val gatt = psLockConnected()
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        assertArrayEquals("1234001".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        // the lock answers on its state characteristic: key accepted, lock working
        val state = gatt.getService(PsLockUtil.serviceUuidDevice.uuid).getCharacteristic(STATE).apply { value = byteArrayOf(0x01, 0x04) }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, state)
        waitFor { lastJs().contains("\"state\":5") }
        assertTrue(lastJs(), lastJs().contains("\"lockName\":\"PS-1\""))
    }

    @Test
    fun psLockThatDoesNotAnswerEndsInATimeout() {
        val gatt = psLockConnected()
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        waitFor(clockStepMs = 500) { lastJs().contains("lockException") }
        assertTrue(lastJs(), lastJs().startsWith("if (window.onLock") && !lastJs().contains("\"state\""))
    }

    @Test
    fun bikeSearchReportsTheVanMoofBikesAround() {
        val adapter = adapter()
        page("""{"action":269,"value":{"callback":"window.onBikes","multiSearchBikeType":1}}""")
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        val bike = adapter.getRemoteDevice("00:11:22:33:44:09")
        shadowOf(bike).setName("ES3-1")
        val result = ScanResult(bike, serviceRecord(UUID.fromString(ElectrifiedSX3.SERVICE_ADVERTISEMENT)), -55, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        waitFor(clockStepMs = 1_000) { lastJs().contains("\"progressType\":5") }
        assertTrue(lastJs(), lastJs().contains("\"bikeId\":\"00:11:22:33:44:09\""))
    }

    @Test
    fun iWeechBikeThatDoesNotAnswerFailsTheAction() {
        val adapter = adapter()
        page("""{"action":234,"value":{"callback":"window.onBike","action":0,"booking":{"id":"b1","bikeName":"iWeech-9","bleAuthKey":"0123456789abcdef"}}}""")
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        // nothing answers the scan: the search ends with the scan time
        waitFor(clockStepMs = 1_000) { lastJs().startsWith("if (window.onBike") }
        assertTrue(lastJs(), lastJs().contains("\"success\":false"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    /** the page asks to unlock the lock "PS-1"; the lock advertises, the phone connects to its GATT server */
    private fun psLockConnected(): BluetoothGatt {
        val adapter = adapter()
        page("""{"action":232,"value":{"callback":"window.onLock","booking":{"lockName":"PS-1"},
            "lockActions":{"unlockKey":"1234","unlock":true,"initSdk":{"actionTimeoutMs":1000}}}}""")
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        val lock = adapter.getRemoteDevice("00:11:22:33:44:07")
        shadowOf(lock).setName("PS-1")
        val result = ScanResult(lock, serviceRecord(PsLockUtil.serviceUuidDevice.uuid), -60, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        waitFor { shadowOf(lock).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(lock).bluetoothGatts.last()
        val service = BluetoothGattService(PsLockUtil.serviceUuidDevice.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UNLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(STATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    private fun adapter(): BluetoothAdapter {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        return adapter
    }

    private fun lastJs() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    private fun serviceRecord(uuid: UUID): ScanRecord = ScanRecord.parseFromBytes(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
        .put(17).put(0x07).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array())

    /** lets the main looper run (and its clock go on by [clockStepMs] a turn) until [condition] holds */
    private fun waitFor(clockStepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(clockStepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertTrue("condition not met in time: ${lastJs()}", condition())
    }

    private companion object {
        val UNLOCK: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523032")
        val STATE: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523038")
    }
}
