/*
 * Ride server listener whose unlock hook does nothing by default, so implementers may leave it
 * out.
 */
package com.renrivo.android.utilities.ble.ride

interface RideServerCallback {

	fun onUnlock() {
		// NOP
	}

}
