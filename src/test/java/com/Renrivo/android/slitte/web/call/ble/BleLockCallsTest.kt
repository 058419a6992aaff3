package com.Renrivo.android.slitte.web.call.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.ibeacon.IBeaconModule
import com.renrivo.labs.ibeacon.IBeaconUtil
import com.renrivo.labs.mokoplug.MokoplugModule
import com.renrivo.labs.mokoplug.MokoplugUtil
import com.renrivo.labs.pslocklibrary.PsLockModule
import com.renrivo.labs.pslocklibrary.PsLockUtil
import com.renrivo.labs.vianslock.ViansLockModule
import com.renrivo.labs.vianslock.ViansLockUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.devicebackend.DeviceBackendStandIn
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * A page's lock, beacon and plug calls through the chaynsApp bridge reach their device factories (locks V2, Vians
 * assembly, RedBear beacon assembly, MokoPlug); the lock backend and the beacon administration are the loopback
 * stand-in stubs/device-backend (names in src/test/resources/hosts), the devices Robolectric's GATT shadows.
 */
@RunWith(RobolectricTestRunner::class)
class BleLockCallsTest : BlePageTest() {
    /**
     * The backend is started anew for each test on port 443. The names the app calls resolve to
     * loopback.
     */
    private lateinit var backend: DeviceBackendStandIn

    @Before
    fun setUp() {
        // Modules are cleared first, so no module of an earlier test handles this test's calls.
        freshDeviceModules()
        backend = DeviceBackendStandIn().start(443)
        // Every HTTPS connection opened after this accepts the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(DeviceBackendStandIn.trustingSslContext().socketFactory)
    }

    @After
    fun tearDown() {
        // The backend is stopped so port 443 is free for the next test's backend.
        backend.stop()
        freshDeviceModules()
    }

    /** each test is a fresh start of the app: no device module of an earlier one (they keep its Bluetooth adapter) */
    private fun freshDeviceModules() {
        // Static fields of a class's own type are set to null, for the modules this class uses.
        listOf(DeviceControlApp::class.java, PsLockModule::class.java, ViansLockModule::class.java, IBeaconModule::class.java, MokoplugModule::class.java).forEach { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
        }
    }

    @Test
    fun lockV2IsUnlockedWithTheKeyTheLockBackendGives() {
        val adapter = adapter()
        page("""{"action":260,"value":{"callback":"window.onLock","lockType":3,"lockName":"PS-2","unlock":true}}""")
        // The backend is asked for the key before the scan starts, so its one request is already
        // done when scanning begins.
        waitFor { scanning(adapter) }
        val open = backend.requests.single()
        // The page's lock name and lockType go into the path.
        assertEquals("/RemoteLockBackend/v1.0/lock/name/PS-2/open?lockType=3", open.get("path").asString)

        val gatt = connect(adapter, "00:11:22:33:44:21", "PS-2", GattDevice.advertisement(PsLockUtil.serviceUuidDevice.uuid),
            gattService(PsLockUtil.serviceUuidDevice.uuid, PS_UNLOCK to PROPERTY_WRITE, PS_STATE to PROPERTY_NOTIFY))
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // The page sent no key, so "4321" can only come from the backend's answer.
        assertArrayEquals("4321001".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        notify(gatt, PsLockUtil.serviceUuidDevice.uuid, PS_STATE, byteArrayOf(0x01, 0x04))
        waitFor { lastJs().contains("\"progressType\":5") }
        assertTrue(lastJs(), lastJs().contains("\"lockName\":\"PS-2\""))
    }

    @Test
    fun lockV2OfALockTheBackendDoesNotKnowEndsWithoutASearch() {
        val adapter = adapter()
        // The backend does not know PS-9, so the call fails with progressType 0 and no scan is
        // ever started.
        page("""{"action":260,"value":{"callback":"window.onLock","lockType":3,"lockName":"PS-9","unlock":true}}""")
        waitFor { lastJs().contains("lockException") }
        assertTrue(lastJs(), lastJs().contains("\"progressType\":0"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun viansLockIsCreatedAtTheBackendAndGetsItsKeys() {
        val adapter = adapter()
        page("""{"action":267,"value":{"callback":"window.onAssemble","lockId":"00:11:22:33:44:0A","lockName":"Door-1","callingCode":"12345"}}""")
        // The test waits for both the scan and the keys from the backend reaching the page.
        waitFor { scanning(adapter) && lastJs().contains("authKey") }
        // A GET and then a POST go out, in that order, before any Bluetooth step.
        assertEquals(listOf("GET", "POST"), backend.requests.map { it.get("method").asString })
        // The page gets a 6-digit unlock key and a 24-character auth key, and both are checked
        // against what reaches the lock.
        val created = Regex("\"unlockKey\":\"(\\d{6})\",\"authKey\":\"(\\w{24})\"").find(lastJs())!!
        val (unlockKey, authKey) = created.destructured

        // the lock advertises in pairing mode (its pairing button was pressed)
        val pairing = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xF0.toByte(), 0x18, 7, 0xFF.toByte(), 0x59, 0, 1, 2, 3, 4))
        val gatt = connect(adapter, "00:11:22:33:44:0A", "Door-1", pairing, gattService(ViansLockUtil.serviceUuidDevice.uuid,
            ViansLockUtil.writeCharacteristicDevice.uuid to (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE), ViansLockUtil.readCharacteristicDevice.uuid to PROPERTY_NOTIFY))
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // the new key request (in 20 byte packets): the factory password 123456, the new password and key from the backend
        val request = written.joinToString("") { String(it) }
        assertTrue(request, request.startsWith("0" + authKey + "123456" + unlockKey))
        // The lock's success answer ends with the auth key it now holds.
        notify(gatt, ViansLockUtil.serviceUuidDevice.uuid, ViansLockUtil.readCharacteristicDevice.uuid, ("MSUCC" + "C0FFEE01" + "285" + "0001" + authKey).toByteArray())
        waitFor { lastJs().contains("\"progressType\":6") }
        assertTrue(lastJs(), lastJs().contains(authKey))
    }

    @Test
    fun redBearBeaconGetsTheIdsTheBeaconAdministrationGives() {
        val adapter = adapter()
        page("""{"action":262,"value":{"callback":"window.onBeacon","setMajorMinorId":true,"mac":"00:11:22:33:44:0B","serialNumber":"RB-0001","callingCode":"12345"}}""")
        waitFor { scanning(adapter) }
        // The beacon's serial number goes to the administration as trackingId.
        assertTrue(backend.requests.single().get("body").asString.contains("\"trackingId\":\"RB-0001\""))

        val config = gattService(IBeaconUtil.serviceUuidDevice.uuid, MAJOR to (PROPERTY_READ or PROPERTY_WRITE), MINOR to (PROPERTY_READ or PROPERTY_WRITE),
            PROXIMITY_UUID to (PROPERTY_READ or PROPERTY_WRITE))
        val password = gattService(IBeaconUtil.serviceUuidPw.uuid, IBeaconUtil.notifyCharacteristicDevice_password.uuid to (PROPERTY_WRITE or PROPERTY_NOTIFY))
        val gatt = connect(adapter, "00:11:22:33:44:0B", "RedBear", GattDevice.advertisement(IBeaconUtil.serviceUuidDevice.uuid), config, password)
        waitFor(clockStepMs = 100) { shadowOf(gatt).latestWrittenBytes != null }
        // The first write is the password "000000".
        assertArrayEquals("000000".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        // the beacon accepts the password; it keeps what is written to its characteristics and reads it back
        notify(gatt, IBeaconUtil.serviceUuidPw.uuid, IBeaconUtil.notifyCharacteristicDevice_password.uuid, byteArrayOf(1))
        waitFor(clockStepMs = 100) { lastJs().contains("\"progressType\":100") }
        // major 4711 (0x1267) and minor 1 of the calling code, the chayns proximity UUID, each read back
        val beacon = gatt.getService(IBeaconUtil.serviceUuidDevice.uuid)
        assertArrayEquals(byteArrayOf(0x12, 0x67), beacon.getCharacteristic(MAJOR).value)
        assertArrayEquals(byteArrayOf(0x00, 0x01), beacon.getCharacteristic(MINOR).value)
        // The 16 bytes read back are the UUID's two longs, most significant first, since
        // ByteBuffer reads big-endian by default.
        assertEquals(UUIDs.getChaynsBeaconProximityUUID(), ByteBuffer.wrap(beacon.getCharacteristic(PROXIMITY_UUID).value).let { UUID(it.long, it.long) })
    }

    @Test
    fun beaconThatDoesNotTakeTheNewTxPowerEndsInAnError() {
        val adapter = adapter()
        page("""{"action":264,"value":{"callback":"window.onTxPower","mac":"00:11:22:33:44:0D","newTxPower":2}}""")
        waitFor { scanning(adapter) }
        val config = gattService(IBeaconUtil.serviceUuidDevice.uuid, TX_POWER to (PROPERTY_READ or PROPERTY_WRITE))
        val password = gattService(IBeaconUtil.serviceUuidPw.uuid, IBeaconUtil.notifyCharacteristicDevice_password.uuid to (PROPERTY_WRITE or PROPERTY_NOTIFY))
        // TX_POWER keeps byte 0 whatever is written, so the check that reads the value back fails.
        refused[TX_POWER] = byteArrayOf(0)
        val gatt = connect(adapter, "00:11:22:33:44:0D", "RedBear", GattDevice.advertisement(IBeaconUtil.serviceUuidDevice.uuid), config, password)
        waitFor(clockStepMs = 100) { shadowOf(gatt).latestWrittenBytes != null }
        notify(gatt, IBeaconUtil.serviceUuidPw.uuid, IBeaconUtil.notifyCharacteristicDevice_password.uuid, byteArrayOf(1))
        // the tx power read back after the write is still the old one
        waitFor(clockStepMs = 100) { lastJs().contains("exception") }
        // written holds the value as sent, 2, because it is recorded before the refused value
        // replaces it.
        assertArrayEquals(byteArrayOf(2), written.last())
        assertTrue(lastJs(), lastJs().contains("\"progressType\":0") && lastJs().contains("write txPower failed"))
    }

    @Test
    fun mokoPlugIsSwitchedOnAndItsConsumptionRead() {
        val adapter = adapter()
        page("""{"action":263,"value":{"callback":"window.onPlug","booking":{"id":"p1","deviceMac":"00:11:22:33:44:0C"},"setSwitchState":true,"getPowerConsumption":true}}""")
        waitFor { scanning(adapter) }
        val plug = ScanRecord.parseFromBytes(byteArrayOf(3, 0x03, 0xB0.toByte(), 0xFF.toByte(), 16, 0xFF.toByte(), 0xFF.toByte(), 0x20) + ByteArray(13))
        val gatt = connect(adapter, "00:11:22:33:44:0C", "MK-Plug", plug, gattService(MokoplugUtil.serviceUuidDevice.uuid,
            MokoplugUtil.writeCharacteristicDevice.uuid to (PROPERTY_WRITE or PROPERTY_NOTIFY), MokoplugUtil.notifyCharacteristicDevice.uuid to PROPERTY_NOTIFY))
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // This first write switches the plug on, and the plug echoes it back as its answer.
        assertArrayEquals(byteArrayOf(0x83.toByte(), 1, 1), shadowOf(gatt).latestWrittenBytes)
        // the plug switches on: it answers ok and notifies its new state
        notify(gatt, MokoplugUtil.serviceUuidDevice.uuid, MokoplugUtil.notifyCharacteristicDevice.uuid, byteArrayOf(0x83.toByte(), 1, 1))
        notify(gatt, MokoplugUtil.serviceUuidDevice.uuid, MokoplugUtil.notifyCharacteristicDevice.uuid, byteArrayOf(0xC1.toByte(), 1, 1))
        // After the new state, the next command is the consumption request starting with 0x06; the
        // test waits for it before answering.
        waitFor { shadowOf(gatt).latestWrittenBytes!![0] == 0x06.toByte() }
        // current consumption: 230.0 V, 1.5 A, 345.0 W
        notify(gatt, MokoplugUtil.serviceUuidDevice.uuid, MokoplugUtil.notifyCharacteristicDevice.uuid,
            byteArrayOf(0x06, 7, 0x08, 0xFC.toByte(), 0x00, 0x05, 0xDC.toByte(), 0x0D, 0x7A))
        // After 0x06 and the length 7: 0x08FC = 2300 tenths of a volt, 0x0005DC = 1500 mA, 0x0D7A
        // = 3450 tenths of a watt.
        waitFor { lastJs().contains("\"progressType\":100") }
        assertTrue(lastJs(), lastJs().contains("\"switchState\":true") && lastJs().contains("\"voltage\":230.0") && lastJs().contains("\"consumption\":345.0"))
    }

    /**
     * The scan is running once at least one callback is registered.
     */
    private fun scanning(adapter: BluetoothAdapter) = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

    /** the device advertises, the phone connects to its GATT server, which offers [services] */
    private fun connect(adapter: BluetoothAdapter, mac: String, name: String, record: ScanRecord, vararg services: BluetoothGattService): BluetoothGatt {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val result = ScanResult(device, record, -60, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        waitFor { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Services are added and writes recorded before the connection change, because the app
        // discovers and writes right after it.
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        recordWrites(gatt)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    /**
     * Every characteristic is readable and writable. Only notifying ones get the descriptor the
     * app writes to turn notifications on.
     */
    private fun gattService(uuid: UUID, vararg characteristics: Pair<UUID, Int>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        characteristics.forEach { (id, properties) ->
            addCharacteristic(BluetoothGattCharacteristic(id, properties, PERMISSION_READ or PERMISSION_WRITE).apply {
                if (properties and PROPERTY_NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }

    /** what the phone writes to the device's characteristics, packet by packet */
    private val written = ArrayList<ByteArray>()
    /** characteristics that keep their old value whatever is written (a device that refuses the setting) */
    private val refused = HashMap<UUID, ByteArray>()

    /**
     * This replaces the app's callback with one that forwards to it, so writes are recorded and
     * refused values applied. It must be installed before the connection change.
     */
    private fun recordWrites(gatt: BluetoothGatt) {
        val app = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            @Deprecated("the app's callback takes this form") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
            @Deprecated("the app's callback takes this form") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied because the characteristic's value can change afterwards.
                written.add(c.value.copyOf())
                // The refused value is set before the app's callback, so from then on the
                // characteristic holds the old value.
                refused[c.uuid]?.let { c.value = it }
                app.onCharacteristicWrite(g, c, status)
            }
        })
    }

    /** the device sends [value] on its characteristic */
    private fun notify(gatt: BluetoothGatt, service: UUID, characteristic: UUID, value: ByteArray) {
        // The value goes on the characteristic of the discovered service, the object the app
        // reads.
        val changed = gatt.getService(service).getCharacteristic(characteristic).apply { this.value = value }
        // Once connected, gattCallback is the recording wrapper, which passes this on to the app.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, changed)
    }

    private companion object {
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val PS_UNLOCK: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523032")
        val PS_STATE: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523038")
        val MAJOR: UUID = UUID.fromString("B0702882-A295-A8AB-F734-031A98A512DE")
        val MINOR: UUID = UUID.fromString("B0702883-A295-A8AB-F734-031A98A512DE")
        val TX_POWER: UUID = UUID.fromString("B0702887-A295-A8AB-F734-031A98A512DE")
        val PROXIMITY_UUID: UUID = UUID.fromString("B0702881-A295-A8AB-F734-031A98A512DE")
    }
}
