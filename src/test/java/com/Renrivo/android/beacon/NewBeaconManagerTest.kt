package com.Renrivo.android.beacon

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.database.SQLDatabaseNew
import com.Renrivo.android.database.manager.DBBeaconHistoryManager
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.slitte.json.beacon.JSONBeaconModel
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** A saved beacon comes into range: the scan finds its iBeacon advertisement, the visit is recorded and its welcome push is started. */
@RunWith(RobolectricTestRunner::class)
class NewBeaconManagerTest {

	private val app = RuntimeEnvironment.getApplication()
	private val uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"

	private fun advertisement(uuid: String, major: Int, minor: Int): ByteArray {
		// The UUID as its 16 bytes.
		val id = uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }
		// Major and minor go high byte first, after the UUID.
		return byteArrayOf(0x02, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + id +
			byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), 0xC5.toByte())
	}

	@Test
	fun savedBeaconFoundTriggersItsAction() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH_SCAN)
		shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		// Clears the singletons so data from other tests does not carry over; BeaconHandler's
		// INSTANCE is reset by reflection.
		SQLDatabaseNew.getInstance().clearInstance()
		DBBeaconManager.getInstance().clearInstance()
		DBBeaconHistoryManager.getInstance().clearInstance()
		ReflectionHelpers.setStaticField(BeaconHandler::class.java, "INSTANCE", null)
		DBBeaconManager.getInstance().addBeacons(arrayListOf(JSONBeaconModel(JSONObject(
			"""{"ID":3,"UUID":"$uuid","Major":10,"Minor":20,"ShowName":"Entrance","Action":1,"PushMessage":"Welcome to the shop"}"""))))

		BeaconHandler.getInstance()
		// single() fails unless the handler registered exactly one scan callback.
		val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
		// another beacon and then the saved one
		for (minor in listOf(21, 20)) {
			// Minor 21 is not saved and must leave no history; the same device address serves both
			// results.
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:01"),
				ScanRecord.parseFromBytes(advertisement(uuid, 10, minor)), -60, 0))
		}

		val deadline = System.currentTimeMillis() + 10_000
		val started = mutableListOf<String?>()
		// Polls for up to 10 s, running main-looper tasks each time.
		while (!started.contains(QRCodeUpdateService::class.java.name) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			// nextStartedService removes what it returns, so each start is seen once.
			shadowOf(app).nextStartedService?.let { started += it.component?.className }
			Thread.sleep(20)
		}
		assertEquals(started.toString(), true, started.contains(QRCodeUpdateService::class.java.name))
		// only the saved beacon is recorded as visited
		assertEquals(setOf(uuid to 20), DBBeaconHistoryManager.getInstance().getBeacons(3).map { it.uuid to it.minor }.toSet())
	}
}
