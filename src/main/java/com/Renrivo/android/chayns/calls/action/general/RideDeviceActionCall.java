/*
 * Forwards an address and an optional set of action flags to the call interface, which drives the
 * ride device. The integer status it returns is reported to the page, wrapped in a response with a
 * single status field.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Sends actions to the ride device with the given address and returns the resulting status.
 */
public class RideDeviceActionCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private String             address;
	/**
	 * Optional, so null may be passed on to sendRideDeviceAction.
	 */
	@JSONOptionalRequired
	private RideDeviceActions  rideDeviceActions;
	@JSONRequired
	private String             callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().sendRideDeviceAction(
				this.address, this.rideDeviceActions, new Callback<Integer>() {
					@Override
					public void callback(Integer value) {
						// The Integer status is unboxed into RideDeviceResponse's int field; a
						// null status would throw NullPointerException here.
						injectJavascript(bci, RideDeviceActionCall.this.callback, new RideDeviceResponse(value));
					}
				}
		);
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	private class RideDeviceResponse {

		private int status;
		public RideDeviceResponse(int status) {
			this.status = status;
		}
	}

	/**
	 * Has only getters; its fields are boxed, so each one can be null as well as holding true,
	 * false or a number.
	 */
	public static class RideDeviceActions {

		private Boolean power;
		private Integer driveState;
		private Boolean unlock;
		// --------------- PUBLIC METHODS -----------------------------------------------------

		public Boolean getPower() {
			return this.power;
		}

		public Integer getDriveState() {
			return this.driveState;
		}

		public Boolean getUnlock() {
			return this.unlock;
		}
	}
}
