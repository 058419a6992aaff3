package com.Renrivo.android.slitte.web.call.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import com.Renrivo.android.slitte.manager.LoginManager
import standin.sharing.SharingBackendStandIn
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection

/** A page's BLE device calls through the chaynsApp bridge reach the device factory the web views register. */
@RunWith(RobolectricTestRunner::class)
class BleDeviceCallsTest : BlePageTest() {

    /** each test is a fresh start of the app: no device module of an earlier one (they keep its Bluetooth adapter) */
    @Before
    @After
    fun freshDeviceModules() {
        // Each module class keeps its instance in a static field of its own type. Setting those
        // fields to null before and after every test makes the next call build a new module with
        // that test's adapter.
        listOf(DeviceControlApp::class.java, IWeechModule::class.java, PsLockModule::class.java, OmniModule::class.java, ViansLockModule::class.java,
            IBeaconModule::class.java, MokoplugModule::class.java, ZimoScooterModule::class.java, VanMoofModule::class.java, ElHeaterModule::class.java).forEach { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
        }
    }

    @Test
    fun storedIWeechBookingsAreKeptForTheAutoUnlock() {
        val js = page("""{"action":251,"value":{"callback":"window.onStored","bookings":[
            {"id":"b1","bikeName":"iWeech-1","bleAuthKey":"k1","beaconId":"beacon-1"},{"id":"b2","bikeName":"iWeech-2"}]}}""")
        // Both bookings are stored, including b2, which has neither a key nor a beacon id.
        assertTrue(js, js!!.contains("\"storedBookings\":2"))
        val manager = IWeechBookingManager.getInstance(RuntimeEnvironment.getApplication())
        assertEquals(listOf("b1", "b2"), manager.currentBookings.map { it.id })
        // The booking is found by "BEACON-1" although it was stored as "beacon-1", so the lookup
        // ignores case.
        assertEquals("iWeech-1", manager.getSavedBookingByBeaconId("BEACON-1").bikeName)
    }

    @Test
    fun beaconSearchIsSavedForTheDetectService() {
        page("""{"action":261,"value":{"beaconIds":["12345-67"],"timeout":60,"notificationTitle":"Door"}}""")
        // The search is read back from what was saved, the way the detect service loads it, not
        // from the call itself.
        val saved = DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch()!!
        assertArrayEquals(arrayOf("12345-67"), saved.detectBeaconCall!!.beaconIds)
        assertEquals("Door", saved.detectBeaconCall!!.notificationTitle)
    }

    @Test
    fun psLockIsUnlockedWithTheKeyThePageSends() {
        val gatt = psLockConnected()
        // The unlock bytes go out only after the connection and service discovery, so the test
        // waits for the first write.
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // The page's unlockKey "1234" leads the written bytes.
        assertArrayEquals("1234001".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        // the lock answers on its state characteristic: key accepted, lock working
        val state = gatt.getService(PsLockUtil.serviceUuidDevice.uuid).getCharacteristic(STATE).apply { value = byteArrayOf(0x01, 0x04) }
        // The app's callback is called directly, as a notification from the lock would call it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, state)
        waitFor { lastJs().contains("\"state\":5") }
        assertTrue(lastJs(), lastJs().contains("\"lockName\":\"PS-1\""))
    }

    @Test
    fun psLockThatDoesNotAnswerEndsInATimeout() {
        val gatt = psLockConnected()
        waitFor { shadowOf(gatt).latestWrittenBytes != null }
        // The lock never answers, so only the call's actionTimeoutMs of 1000 can end the action.
        // The clock steps of 500 ms let the wait get past that time.
        waitFor(clockStepMs = 500) { lastJs().contains("lockException") }
        // The callback gets an exception and no state, because no state ever came.
        assertTrue(lastJs(), lastJs().startsWith("if (window.onLock") && !lastJs().contains("\"state\""))
    }

    @Test
    fun bikeSearchReportsTheVanMoofBikesAround() {
        val adapter = adapter()
        page("""{"action":269,"value":{"callback":"window.onBikes","multiSearchBikeType":1}}""")
        // The scan starts asynchronously. A scan result has no receiver until a callback is
        // registered.
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        val bike = adapter.getRemoteDevice("00:11:22:33:44:09")
        shadowOf(bike).setName("ES3-1")
        val result = ScanResult(bike, GattDevice.advertisement(UUID.fromString(ElectrifiedSX3.SERVICE_ADVERTISEMENT)), -55, 0L)
        // toList copies the callbacks first. A callback that stops the scan while it handles the
        // result then cannot change the collection being iterated.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        // The report comes only when the search ends, hence the larger clock step.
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
        // With no bike found, the action fails and the scan is stopped, so no scan callback is
        // left.
        assertTrue(lastJs(), lastJs().contains("\"success\":false"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun iWeechBikeIsUnlockedWithTheKeyOfTheBooking() {
        val key = "0123456789abcdef"
        // The fake bike answers writes on its writable characteristics with notifications on its
        // readable ones.
        val bike = GattDevice(UUID.fromString("89e0ffda-5a56-47f4-b475-dff3423fac08"), listOf(IWEECH_AUTH, IWEECH_LOCK_STATE, IWEECH_LIGHT, IWEECH_RIDE_MODE, IWEECH_WIFI),
            listOf(IWEECH_USER, IWEECH_SET_LOCK)) { uuid, written ->
            when (uuid) {
                // "<user id>|<iv, base64>|<AES-CBC of "<time>|<user id>" with the booking's key, base64>"
                IWEECH_USER -> {
                    // The written text must split on "|" into at least three parts, or the
                    // destructuring throws.
                    val (user, iv, data) = String(written).split("|").map { it.trim() }
                    val plain = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                        // The booking's bleAuthKey, 16 ASCII characters, is the 16-byte AES key.
                        init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(Base64.getMimeDecoder().decode(iv)))
                    }.doFinal(Base64.getMimeDecoder().decode(data))
                    // Authentication is answered with 1 only when the decrypted text ends with "|"
                    // plus the user id that was sent in clear.
                    notify(IWEECH_AUTH, byteArrayOf(if (String(plain).endsWith("|$user")) 1 else 0))
                }
                // The lock state reports back whatever mode was written.
                IWEECH_SET_LOCK -> notify(IWEECH_LOCK_STATE, written)
            }
        }
        val adapter = adapter()
        page("""{"action":234,"value":{"callback":"window.onBike","action":0,"booking":{"id":"b1","bikeName":"iWeech-9","bleAuthKey":"$key"}}}""")
        // The call is made before the bike appears, so the scan is already running when the bike
        // advertises.
        bike.appear(adapter, "00:11:22:33:44:08", "iWeech-9")
        waitFor { lastJs().startsWith("if (window.onBike") }
        assertTrue(lastJs(), lastJs().contains("\"success\":true"))
        // lock mode 2: unlocked
        assertArrayEquals(byteArrayOf(2), bike.characteristic(IWEECH_LOCK_STATE).value)
    }

    @Test
    fun heaterTakesTheLevelOfThePageAndTheHeatTimeOfTheBooking() {
        // The default HTTPS socket factory is set before any request, so the app's connections to
        // the local server on port 443 accept its certificate. The setting is static and stays for
        // the rest of the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(SharingBackendStandIn.trustingSslContext().socketFactory)
        val backend = SharingBackendStandIn().start(443)
        try {
            // The validate request needs the signed-in user's token, which it sends as the Bearer
            // header.
            signIn()
            var maxHeatTime = -1
            val heater = GattDevice(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), listOf(HEATER_RX), listOf(HEATER_TX)) { _, written ->
                when (String(written, 0, 3)) {
                    "SHL" -> notify(HEATER_RX, ("H" + listOf("000", "068", "086", "100")[listOf(0, 8, 32, 56).indexOf(written[3].toInt())]).toByteArray())
                    "SMT" -> {
                        // Bytes 4 and 5 hold the heat time, high byte first: 0x00 0x5A gives 90.
                        maxHeatTime = ((written[4].toInt() and 0xFF) shl 8) or (written[5].toInt() and 0xFF)
                        notify(HEATER_RX, "SMTOK".toByteArray())
                    }
                }
            }
            val adapter = adapter()
            page("""{"action":277,"value":{"callback":"window.onHeater","deviceId":"00:11:22:33:44:0B","authType":1,"setHeatLevel":2}}""")
            heater.appear(adapter, "00:11:22:33:44:0B", "EL-Heater")
            waitFor { lastJs().contains("\"progressType\":5") }
            assertTrue(lastJs(), lastJs().contains("\"heatLevel\":2"))
            // 90 is not in the page's call, so it can only come from the booking the backend
            // returned.
            assertEquals(90, maxHeatTime)
            // Exactly one request goes out: validation of the booking by device id and authType,
            // carrying the user's token.
            assertTrue(backend.requests.single(), backend.requests.single().startsWith("POST /eSharingBackend/v2.0/booking/validate/id/00:11:22:33:44:0B?authType=1 Bearer "))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun heaterTheSharingBackendHasNoBookingForIsNotSearched() {
        HttpsURLConnection.setDefaultSSLSocketFactory(SharingBackendStandIn.trustingSslContext().socketFactory)
        val backend = SharingBackendStandIn().start(443)
        try {
            signIn()
            val adapter = adapter()
            page("""{"action":277,"value":{"callback":"window.onHeater","deviceId":"00:11:22:33:44:0D","authType":1,"setHeatLevel":1}}""")
            // The backend has no booking for this device, so the call fails after one request and
            // no scan is ever started.
            waitFor { lastJs().contains("heaterException") }
            assertTrue(lastJs(), lastJs().contains("\"progressType\":0"))
            assertEquals(1, backend.requests.size)
            assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun scooterReportsItsPositionInFramesEncryptedWithTheBookingsKey() {
        // The key bytes are 0 to 15, the same bytes as the booking's authKey hex "000102…0f".
        val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        val token = byteArrayOf(9, 8, 7, 6)
        fun aes(mode: Int, frame: ByteArray) = Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, key) }.doFinal(frame)
        // A frame is 4 header bytes (two header bytes, the command, the data length) plus the
        // data, cut or zero-filled to exactly 16 bytes. That is one AES block, as ECB without
        // padding requires. Data longer than 12 bytes would be cut off.
        fun frame(h1: Int, h2: Int, cmd: Int, data: ByteArray) = aes(Cipher.ENCRYPT_MODE, (byteArrayOf(h1.toByte(), h2.toByte(), cmd.toByte(), data.size.toByte()) + data).copyOf(16))
        val scooter = GattDevice(UUID.fromString("69401001-b5a3-f393-e0a9-e50e24dcca99"), listOf(ZIMO_RX), listOf(ZIMO_TX)) { _, written ->
            val request = aes(Cipher.DECRYPT_MODE, written)
            when {
                // A request with header 0x16 and command 0x01 gets the token. Every later request
                // must carry the token in bytes 12 to 15, or it gets no answer.
                request[0] == 0x16.toByte() && request[2] == 0x01.toByte() -> notify(ZIMO_RX, frame(0x16, 0x5A, 0x01, token))
                !request.copyOfRange(12, 16).contentEquals(token) -> {}
                // The data is 2 + 10 = 12 bytes, the most a frame holds.
                request[2] == 0x23.toByte() -> notify(ZIMO_RX, frame(0x61, 0x62, 0x23, byteArrayOf(7, 1) + "51.1234567".toByteArray()))
                // The trailing space fills the longitude to 10 bytes. The asserted longitude
                // 7.654321 shows it is not part of the number.
                request[2] == 0x24.toByte() -> notify(ZIMO_RX, frame(0x61, 0x62, 0x24, "7.6543210 ".toByteArray()))
            }
        }
        val adapter = adapter()
        page("""{"action":231,"value":{"callback":"window.onScooter","actions":["GPS_DATA"],
            "booking":{"bookingId":"z1","deviceId":"00:11:22:33:44:0A","authKey":"009e604a6e419cd6a010ed980eea3d8a"}}}""")
        scooter.appear(adapter, "00:11:22:33:44:0A", "Zimo-1")
        waitFor { lastJs().startsWith("if (window.onScooter") }
        assertTrue(lastJs(), lastJs().contains("\"success\":true"))
        // The result's JSON must match exactly, field order included.
        assertTrue(lastJs(), lastJs().contains("\"gpsData\":{\"latitude\":51.1234567,\"longitude\":7.654321,\"locationValid\":true,\"numberOfSatellites\":7.0}"))
    }

    @Test
    fun vanMoofBikeIsUnlockedWithTheKeyFromTheSharingBackend() {
        HttpsURLConnection.setDefaultSSLSocketFactory(SharingBackendStandIn.trustingSslContext().socketFactory)
        val backend = SharingBackendStandIn().start(443)
        try {
            signIn()
            // the bike's key and key id as the sharing backend stand-in has them (stubs/sharing-backend/bookings.json)
            val key = SecretKeySpec(ByteArray(16) { (it * 0x11).toByte() }, "AES")
            fun aes(mode: Int, value: ByteArray) = Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, key) }.doFinal(value)
            fun state(value: Int) = aes(Cipher.ENCRYPT_MODE, byteArrayOf(value.toByte()).copyOf(16))
            val challenge = byteArrayOf(0x12, 0x34)
            val states = listOf(VM_LOCK, VM_ALARM_STATE, VM_ALARM_MODE, VM_POWER, VM_LIGHT, VM_MODULE_STATE)
            val services = listOf(ElectrifiedSX3.SERVICE_SECURITY, ElectrifiedSX3.SERVICE_BIKE_INFO, ElectrifiedSX3.SERVICE_DEFENCE, ElectrifiedSX3.SERVICE_MOVEMENT,
                ElectrifiedSX3.SERVICE_LIGHT, ElectrifiedSX3.SERVICE_BIKE_STATE).map { UUID.fromString(it) }
                .associateWith { service -> (listOf(VM_CHALLENGE, VM_KEY_INDEX) + states).filter { it.toString().substring(0, 7) == service.toString().substring(0, 7) } }
            val bike = GattDevice(UUID.fromString(ElectrifiedSX3.SERVICE_ADVERTISEMENT), services, states, mapOf(VM_CHALLENGE to challenge)) { uuid, written ->
                // a write counts when it is encrypted with the bike's key and starts with the current challenge, which then changes
                val request = aes(Cipher.DECRYPT_MODE, written.copyOf(16))
                if (request.copyOf(2).contentEquals(characteristic(VM_CHALLENGE).value)) {
                    // After an accepted write, the challenge's second byte goes up by one (0x12
                    // 0x34 becomes 0x12 0x35), so the same write sent again is refused.
                    characteristic(VM_CHALLENGE).value = byteArrayOf(request[0], (request[1] + 1).toByte())
                    // The key index write carries key id 7 as 4 bytes after the encrypted block.
                    // Only this write makes the bike send its lock, light and power states.
                    if (uuid == VM_KEY_INDEX && written.copyOfRange(16, 20).contentEquals(byteArrayOf(0, 0, 0, 7))) {
                        notify(VM_LOCK, state(1))
                        notify(VM_LIGHT, state(0))
                        notify(VM_POWER, state(2))
                    }
                    // Request byte 2, after the two challenge bytes, is the lock state asked for,
                    // and the bike reports it back.
                    if (uuid == VM_LOCK) notify(VM_LOCK, state(request[2].toInt()))
                }
            }
            val adapter = adapter()
            // The bike is named by its MAC, and its advertised name ends with that MAC without
            // colons.
            page("""{"action":269,"value":{"callback":"window.onBike","bikeId":"00:11:22:33:44:0C","authType":1,"unlock":true}}""")
            bike.appear(adapter, "00:11:22:33:44:0C", "ES3-00112233440C")
            waitFor { lastJs().contains("\"progressType\":5") }
            assertTrue(lastJs(), lastJs().contains("\"bleAuthOk\":true,\"unlocked\":true"))
            // lock state 2: unlocked
            assertArrayEquals(state(2), bike.characteristic(VM_LOCK).value)
        } finally {
            backend.stop()
        }
    }

    /** a user signed in: the app holds the user's token */
    private fun signIn() {
        // Token segments are base64url without padding or line breaks; this segment carries the
        // user's claims.
        val payload = android.util.Base64.encodeToString("""{"type":1,"exp":"2099-01-01T00:00:00Z","tobitUserID":1056789,"personID":"131-56789","firstName":"Anna"}""".toByteArray(),
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
        // The token is three dot-separated parts with the claims in the middle.
        LoginManager.getInstance(RuntimeEnvironment.getApplication())!!.tobitSession!!.openShortSession("e30.$payload.c2ln")
    }

    /** the page asks to unlock the lock "PS-1"; the lock advertises, the phone connects to its GATT server */
    private fun psLockConnected(): BluetoothGatt {
        val adapter = adapter()
        page("""{"action":232,"value":{"callback":"window.onLock","booking":{"lockName":"PS-1"},
            "lockActions":{"unlockKey":"1234","unlock":true,"initSdk":{"actionTimeoutMs":1000}}}}""")
        // The test waits for the scan before advertising, or the scan result would have no
        // receiver.
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        val lock = adapter.getRemoteDevice("00:11:22:33:44:07")
        shadowOf(lock).setName("PS-1")
        val result = ScanResult(lock, GattDevice.advertisement(PsLockUtil.serviceUuidDevice.uuid), -60, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        // The app connects on its own after the scan result, and its GATT object exists only from
        // then on.
        waitFor { shadowOf(lock).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(lock).bluetoothGatts.last()
        // The service must be discoverable before the connection change below, because the app
        // discovers services right after connecting.
        val service = BluetoothGattService(PsLockUtil.serviceUuidDevice.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UNLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(STATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            // 0x2902 is the client characteristic configuration descriptor; the app writes it to
            // turn on notifications from STATE.
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        shadowOf(gatt).addDiscoverableService(service)
        // Reporting the connection starts the app's sequence of discovery, then the unlock write.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    private companion object {
        val IWEECH_AUTH: UUID = UUID.fromString("00005000-0000-1000-8000-00805f9b34fb")
        val IWEECH_USER: UUID = UUID.fromString("00005001-0000-1000-8000-00805f9b34fb")
        val IWEECH_LOCK_STATE: UUID = UUID.fromString("00005003-0000-1000-8000-00805f9b34fb")
        val IWEECH_SET_LOCK: UUID = UUID.fromString("00005103-0000-1000-8000-00805f9b34fb")
        val IWEECH_LIGHT: UUID = UUID.fromString("00003001-0000-1000-8000-00805f9b34fb")
        val IWEECH_RIDE_MODE: UUID = UUID.fromString("0000f231-0000-1000-8000-00805f9b34fb")
        val IWEECH_WIFI: UUID = UUID.fromString("00005008-0000-1000-8000-00805f9b34fb")
        val HEATER_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val HEATER_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val ZIMO_TX: UUID = UUID.fromString("69401002-b5a3-f393-e0a9-e50e24dcca99")
        val ZIMO_RX: UUID = UUID.fromString("69401003-b5a3-f393-e0a9-e50e24dcca99")
        val VM_CHALLENGE: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_CHALLENGE)
        val VM_KEY_INDEX: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_KEY_INDEX)
        val VM_LOCK: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_LOCK_STATE)
        val VM_ALARM_STATE: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_ALARM_STATE)
        val VM_ALARM_MODE: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_ALARM_MODE)
        val VM_POWER: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_POWER_LEVEL)
        val VM_LIGHT: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_LIGHT_MODE)
        val VM_MODULE_STATE: UUID = UUID.fromString(ElectrifiedSX3.CHARACTERISTIC_MODULE_STATE)
        val UNLOCK: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523032")
        val STATE: UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523038")
    }
}
