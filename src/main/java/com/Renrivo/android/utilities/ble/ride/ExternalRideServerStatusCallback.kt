/*
 * Listener that is handed each new ExternalRideServerStatus.
 */
package com.renrivo.android.utilities.ble.ride

interface ExternalRideServerStatusCallback {

	fun onChange(status: ExternalRideServerStatus)

}
