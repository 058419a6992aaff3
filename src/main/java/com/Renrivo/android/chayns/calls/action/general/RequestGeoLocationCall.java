/*
 * Starts or stops location updates. With a callback name it registers a listener, passing the
 * permanent flag through, that forwards each GeoLocation to the page; with none it unregisters.
 * GeoLocation is the serializable value handed from the interface to that listener.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.io.Serializable;

/**
 * Registers for location updates in the app. Each location is returned to the callback function.
 * Without a callback the registration is removed.
 */
public class RequestGeoLocationCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private String  callback;
	/**
	 * Passed unchanged to registerGeoLocationChange; its effect is decided by the call interface.
	 */
	private boolean permanent;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// A null callback is the signal to remove the registration, so the same call both
		// subscribes and unsubscribes.
		if (this.callback != null) {
			bci.getCallInterface().registerGeoLocationChange(
					this.permanent, new Callback<GeoLocation>() {
						@Override
						public void callback(GeoLocation value) {
							injectJavascript(bci, RequestGeoLocationCall.this.callback, value);
						}
					}
			);
		}
		else {
			// Removes any earlier listener; permanent is not consulted on this path.
			bci.getCallInterface().unregisterGeoLocationChange();
		}
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	public static class GeoLocation implements Serializable {

		// --------------- CLASS FIELDS -------------------------------------------------------
		private double  latitude;
		private double  longitude;
		private float   speed = -1;
		/**
		 * Boxed so it can stay null, which the three-argument constructor relies on.
		 */
		private Integer code;
		// --------------- CONSTRUCTORS -------------------------------------------------------

		public GeoLocation(double latitude, double longitude, float speed) {
			// Delegates with a null code, so locations built this way carry no code.
			this(latitude, longitude, speed, null);
		}

		public GeoLocation(double latitude, double longitude, float speed, Integer code) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.speed = speed;
			this.code = code;
		}
		// --------------- PUBLIC METHODS -----------------------------------------------------

		public double getLatitude() {
			return this.latitude;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public float getSpeed() {
			return this.speed;
		}

		public Integer getCode() {
			return this.code;
		}
	}
}
