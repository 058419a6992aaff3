package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** A page's Bluetooth classic calls: search, connect, write and read a device (Robolectric's Bluetooth shadows as the device). */
@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {

	private val app = RuntimeEnvironment.getApplication()
	private val events = CopyOnWriteArrayList<Any>()

	inner class Subscriber {
		@Subscribe fun onFound(event: OnBluetoothDeviceFoundEvent) { events += event }
		@Subscribe fun onRead(event: OnBluetoothDeviceReadDataEvent) { events += event }
		@Subscribe fun onError(event: OnBluetoothErrorEvent) { events += event }
	}

	private val subscriber = Subscriber()

	@After
	fun tearDown() {
		EventBus.getInstance().unregister(subscriber)
		BluetoothManager.getInstance().disconnectFromDevice {}
		BluetoothManager.getInstance().stopScan()
	}

	private fun awaitEvent(check: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 10_000
		while (!check() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
		}
	}

	@Test
	fun searchConnectWriteAndRead() {
		// targetSdk 30: BLUETOOTH and BLUETOOTH_ADMIN are install-time permissions of the manifest
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		EventBus.getInstance().register(subscriber)

		// search: the page's scan starts discovery; the device answers
		BluetoothManager.getInstance().startScan()
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertTrue(adapter.isDiscovering)
		discoveryFindsScoreboard(app, adapter)
		val found = events.filterIsInstance<OnBluetoothDeviceFoundEvent>().single().device
		assertEquals("Scoreboard", found.name)
		assertEquals("00:11:22:33:AA:BB", found.macAddress)

		// connect over RFCOMM
		val connected = CopyOnWriteArrayList<Boolean>()
		BluetoothManager.getInstance().connect(found.macAddress, "00001101-0000-1000-8000-00805f9b34fb", null) { connected += it }
		val connector = ReflectionHelpers.getField<Any>(BluetoothManager.getInstance(), "m_blConnector")
		val connectThread = ReflectionHelpers.getField<Thread>(connector, "m_connectThread")
		val socket = ReflectionHelpers.getField<BluetoothSocket>(connectThread, "mmSocket")

		// read what the device sends
		shadowOf(socket).inputStreamFeeder.write("GOAL 1:0".toByteArray())
		shadowOf(socket).inputStreamFeeder.flush()
		awaitEvent { events.any { it is OnBluetoothDeviceReadDataEvent } }
		assertEquals("GOAL 1:0", events.filterIsInstance<OnBluetoothDeviceReadDataEvent>().single().data)
		// the connect is told while the link stands, not when it ends
		assertEquals(listOf(true), connected)

		// write to the device
		BluetoothManager.getInstance().write("RESET")
		val sent = ByteArray(5)
		shadowOf(socket).outputStreamSink.read(sent)
		assertEquals("RESET", String(sent))
		assertTrue(events.toString(), events.none { it is OnBluetoothErrorEvent })
	}

	@Test
	fun oldSearchStoppedAfterTheDiscoveryEndedLetsGoOfItsReceiver() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		EventBus.getInstance().register(subscriber)
		BluetoothManagerOld.getInstance().startScan()
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertTrue(adapter.isDiscovering)
		val receiver = ReflectionHelpers.getField<BroadcastReceiver>(ReflectionHelpers.getField<Any>(BluetoothManagerOld.getInstance(), "m_blConnector"), "mReceiver")
		assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver })

		// the discovery ends on its own, then the page stops the search
		adapter.cancelDiscovery()
		BluetoothManagerOld.getInstance().stopScan()
		assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver })
	}

	companion object {
		/** the discovery the page's search started finds a device */
		fun discoveryFindsScoreboard(app: Application, adapter: BluetoothAdapter) {
			val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
			shadowOf(device).setName("Scoreboard")
			shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
				ClassParameter.from(Int::class.javaPrimitiveType!!, BluetoothClass.Device.Major.MISC)))
			app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
			shadowOf(Looper.getMainLooper()).idle()
		}
	}
}
