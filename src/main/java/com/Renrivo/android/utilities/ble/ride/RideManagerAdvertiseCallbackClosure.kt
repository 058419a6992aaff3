/*
 * BLE advertise callback that only logs whether advertising started or failed, and logs the error
 * code on failure.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import com.renrivo.utilities.logger.Log

class RideManagerAdvertiseCallbackClosure internal constructor() : AdvertiseCallback() {

	override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
		Log.i(TAG, "LE Advertise Started.")
	}

	override fun onStartFailure(errorCode: Int) {
		Log.w(TAG, "LE Advertise Failed: $errorCode")
	}

	private companion object {
		/**
		 * Logs under RideManager's class name, not this class's.
		 */
		val TAG: String = RideManager::class.java.name
	}

}
