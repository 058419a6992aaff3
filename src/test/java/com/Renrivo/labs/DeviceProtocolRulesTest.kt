package com.renrivo.labs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.ParcelUuid
import com.Renrivo.labs.blescanner.BleDevice
import com.Renrivo.labs.blescanner.BleScanFilter
import com.Renrivo.labs.blescanner.BleScanSettings
import com.Renrivo.labs.blescanner.BleService
import com.Renrivo.labs.blescanner.BleServiceInterface
import com.Renrivo.labs.blescanner.enums.BleSendResultType
import com.Renrivo.labs.blescanner.interfaces.BleWriteDataCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.ibeacon.IBeaconCmd.Enum.IBeaconActionType
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleReadCommand
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleWriteCommand
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdId
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleReadCommand
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdId
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugReadCommand
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoplugBleWriteCommand
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData
import com.renrivo.labs.mokoplug.MokoplugUtil
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType
import com.renrivo.labs.vianslock.VendorProtocol.ViansLockDataParser
import com.renrivo.labs.vianslock.ViansLockState.RfidCard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleReadCommand
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleWriteCommand
import com.renrivo.labs.zimoscooterlibrary.ScooterState.ScooterData
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterAppSettings
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The byte and text rules the device modules rest on: advertisement segments, plug frames, lock answers; the BLE send queue's order. */
@RunWith(RobolectricTestRunner::class)
class DeviceProtocolRulesTest {

    @Test
    fun advertisementIsSplitIntoTypedSegments() {
        val raw = byteArrayOf(2, 0x01, 0x06, 3, 0x09, 'A'.code.toByte(), 'B'.code.toByte(), 3, 0xFF.toByte(), 0x12, 0x34, 0, 0)
        val segments = BaseUtil.extractScanRecordSegments(raw)
        assertEquals(listOf<Byte>(0x01, 0x09, -1), segments.map { it.type })
        assertArrayEquals("AB".toByteArray(), segments[1].value)
        assertArrayEquals(byteArrayOf(0x12, 0x34), segments[2].value)
    }

    @Test
    fun signedTwoByteValuesKeepTheirHighByte() {
        assertEquals(384, BaseUtil.getSInt(0x80.toByte(), 0x01))
    }

    @Test
    fun plugSwitchIsWrittenAndItsAnswersAreTold() {
        val setOn = MokoplugBleWriteCommand.getWriteCommand(DeviceAction(MokoplugActionType.STATE, 1), MokoplugActionType(MokoplugActionType.STATE))
        assertEquals(MokoplugUtil.writeCharacteristicDevice, setOn.characteristicUuid)
        assertArrayEquals(byteArrayOf(0x83.toByte(), 1, 1), setOn.data)

        assertEquals(true, MokoPlugReadCommand.okResponseReceived(setOn.data, byteArrayOf(0x83.toByte(), 1, 1)))
        assertEquals(false, MokoPlugReadCommand.okResponseReceived(setOn.data, byteArrayOf(0x83.toByte(), 1, 0)))
        assertNull(MokoPlugReadCommand.okResponseReceived(setOn.data, byteArrayOf(0xC5.toByte(), 1, 0)))

        // read answer of the current consumption: voltage 230.0 V, current 1.5 A, power 345.0 W (big endian)
        val read = MokoplugBleWriteCommand.getWriteCommand(DeviceAction(MokoplugActionType.CURRENT_CONSUMPTION, -1), MokoplugActionType(MokoplugActionType.CURRENT_CONSUMPTION))
        val answer = byteArrayOf(read.data[0], 7, 0x08, 0xFC.toByte(), 0x00, 0x05, 0xDC.toByte(), 0x0D, 0x7A)
        val data = MokoplugData()
        assertEquals(true, data.update(MokoPlugReadCommand(MokoplugUtil.notifyCharacteristicDevice, answer)))
        assertEquals(230.0, data.voltage, 0.001)
        assertEquals(1.5, data.current, 0.001)
        assertEquals(345.0, data.power, 0.001)
        // the plug's own overload-protection notice is big endian like the read answers: 300 W
        assertEquals(true, data.update(MokoPlugReadCommand(MokoplugUtil.notifyCharacteristicDevice, byteArrayOf(0xC3.toByte(), 2, 0x01, 0x2C))))
        assertEquals(300, data.overloadProtectionValue)
    }

    @Test
    fun beaconLedSwitchAndAdvertisingIntervalAreWrittenAsTheBeaconReadsThem() {
        val led = IBeaconBleWriteCommand.getWriteCommand(DeviceAction(IBeaconActionType.LED_SWITCH, 1), IBeaconCmdId.LED_SWITCH.toInt())
        val interval = IBeaconBleWriteCommand.getWriteCommand(DeviceAction(IBeaconActionType.ADVERTISING_INTERVAL, 500), IBeaconCmdId.ADVERTISING_INTERVAL.toInt())
        val data = IBeaconData()
        assertTrue(data.update(IBeaconBleReadCommand(led.characteristicUuid, led.data)))
        assertTrue(data.update(IBeaconBleReadCommand(interval.characteristicUuid, interval.data)))
        assertEquals(true, data.ledSwitch)
        assertEquals(500, data.advertisingInterval)
    }

    @Test
    fun bikeWifiStatusTellsTheConnectionAndTheUpdateServersReachApart() {
        val wifiStatus = IWeechBleReadCommand.getReadCommand(IWeechCmdId.WIFI_STATUS.toInt()).characteristicUuid
        val data = IWeechData()
        assertTrue(data.update(IWeechBleReadCommand(wifiStatus, "1:0:home".toByteArray())))
        assertEquals(true, data.wlanConnected)
        assertEquals(false, data.isUpdateServerReachableOverWlan())
    }

    @Test
    fun sendQueueThatTurnsACommandAwayLetsTheRunningOneFinishAlone() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        BleServiceInterface.setContext(context)
        val serviceUuid = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val charUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        // the device takes a command's MTU request but does not go on: the command stays running
        val mtuRequests = AtomicInteger()
        val gatt = adapter.getRemoteDevice("00:11:22:33:44:0F").connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) { mtuRequests.incrementAndGet() }
        })
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(serviceUuid.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(BluetoothGattCharacteristic(charUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)) })
        gatt.discoverServices()
        val client = ReflectionHelpers.callStaticMethod<Any>(Class.forName("com.Renrivo.labs.blescanner.BleClient"), "getInstance",
            ClassParameter.from(Context::class.java, context), ClassParameter.from(BleService::class.java, null))
        ReflectionHelpers.callInstanceMethod<Any>(client, "setSettings", ClassParameter.from(BleScanSettings::class.java,
            BleScanSettings.Builder().setScanFilter(BleScanFilter.Builder().setServiceUuid(serviceUuid).build()).build()))
        val device = ReflectionHelpers.callConstructor(BleDevice::class.java, ClassParameter.from(BluetoothGatt::class.java, gatt))
        val results = CopyOnWriteArrayList<BleSendResultType>()
        val send = { ReflectionHelpers.callInstanceMethod<Any>(client, "sendData", ClassParameter.from(BleDevice::class.java, device),
            ClassParameter.from(UUID::class.java, charUuid), ClassParameter.from(ByteArray::class.java, byteArrayOf(1)),
            ClassParameter.from(BleWriteDataCallback::class.java, BleWriteDataCallback { results += it })) }
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        }

        send()
        waitFor { mtuRequests.get() == 1 }
        // two more wait for it, a fourth finds the queue full and is turned away
        send()
        send()
        Thread.sleep(300)
        send()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(BleSendResultType.COMMAND_QUEUE_TOO_BIG), results)
        Thread.sleep(300)
        assertEquals(1, mtuRequests.get())
    }

    @Test
    fun lockCardListAnswerIsParsedIntoCards() {
        val item = "12345678" + "A1B2C3D4E5F60708" + "XX" + "01" + "0A" + "Front#####" + "####"
        val bean = ViansLockDataParser.handleGetCardListData(("SUCC:::$item:::").toByteArray())
        assertEquals(251, bean.errorCode)
        val card = RfidCard(bean.viansRfidCardList.single())
        assertEquals(10, card.index)
        assertEquals("A1B2C3D4E5F60708", card.cardNo)
        assertEquals("Front", card.name)

        assertEquals(5001, ViansLockDataParser.handleResponseData("ERR5001".toByteArray(), "SUCC").errorCode)
        assertNull(ViansLockDataParser.handleResponseData("BUSY".toByteArray(), "SUCC"))
        // the lock module runs the reading of its open log
        assertTrue(ViansLockActionType(ViansLockActionType.GET_OPEN_LOG).isSupported)
    }

    @Test
    fun scooterFramesAreEncryptedWithTheKeyFromTheSettings() {
        ZimoScooterAppSettings().setSecretKey(IntArray(0))
        try {
            ScooterBleWriteCommand.getLockCommand(1).encryptedPackage
            throw AssertionError("a frame was built without a key")
        } catch (expected: DeviceException) {
        }

        ZimoScooterAppSettings().setSecretKey(IntArray(16) { it * 7 + 3 })
        val lock = ScooterBleWriteCommand.getLockCommand(1)
        val wire = lock.encryptedPackage
        assertEquals(16, wire.size)
        assertFalse(wire.contentEquals(lock.decryptedPackage))
        val received = ScooterBleReadCommand(wire)
        assertEquals(0x34, received.cmd)
        assertArrayEquals(byteArrayOf(1), received.data)

        // the server IP read again (a refresh) replaces the old value
        val ip = ScooterBleReadCommand(ScooterBleWriteCommand.getFactoryCommand(0x10, "10.0.0.1").encryptedPackage)
        val scooter = ScooterData().apply { update(ip); update(ip) }
        assertEquals("10.0.0.1", Gson().toJsonTree(scooter).asJsonObject.getAsJsonObject("serverSettings")["serverIp"].asString)
    }
}
