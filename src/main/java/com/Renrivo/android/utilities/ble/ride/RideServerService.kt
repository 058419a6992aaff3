/*
 * Builds a new primary GATT service on every call. The service holds three characteristics, for
 * unlock, power and drive, and takes each UUID from UUIDs.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import com.renrivo.android.utilities.ble.UUIDs

object RideServerService {

	fun createRideServerService(): BluetoothGattService {
		val service = BluetoothGattService(UUIDs.bleRideServerService, SERVICE_TYPE_PRIMARY)

		// Each characteristic has only the write property and the write permission, so clients can
		// write to it but not read it or subscribe to it.
		val unlockC =
			BluetoothGattCharacteristic(
				UUIDs.bleRideChrUnlock,
				PROPERTY_WRITE,
				PERMISSION_WRITE
			)

		val powerC =
			BluetoothGattCharacteristic(
				UUIDs.bleRideChrPower,
				PROPERTY_WRITE,
				PERMISSION_WRITE
			)

		val driveC =
			BluetoothGattCharacteristic(
				UUIDs.bleRideChrDrive,
				PROPERTY_WRITE,
				PERMISSION_WRITE
			)

		service.addCharacteristic(unlockC)
		service.addCharacteristic(powerC)
		service.addCharacteristic(driveC)

		return service
	}

}
