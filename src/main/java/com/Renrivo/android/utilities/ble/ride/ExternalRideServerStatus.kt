/*
 * Statuses a ride server can report, each with an integer code; the negative codes mark failures.
 */
package com.renrivo.android.utilities.ble.ride

enum class ExternalRideServerStatus(val i: Int) {
	SCANNING(0),
	CONNECTING(1),
	CONNECTED(2),
	READY(3),
	DISCONNECTED(4),
	UNLOCKED(5),
	LOCKED(6),
	PWR_ON(7),
	PWR_OFF(8),
	DRIVE_BACKWARD(9),
	DRIVE_NEUTRAL(10),
	DRIVE_FORWARD(11),

	ERROR(-1),
	SERVICE_DENIED(-2);

}
