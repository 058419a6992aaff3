package com.Renrivo.android.chayns.calls.data;

/**
 * A booking of a Zimo scooter, as the page sends it
 */
public class ZimoScooterBooking {
	/**
	 * There are no setters, so the values are read-only once the object exists.
	 */
	private String bookingId;
	private String deviceId;
	private String authKey;

	public String getBookingId() {
		return bookingId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAuthKey() {
		return authKey;
	}
}
