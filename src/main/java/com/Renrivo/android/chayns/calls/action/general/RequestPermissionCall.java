/*
 * Shows an Android permission prompt for one permission group chosen by index. Whether it was
 * granted is reported back to the page as an object holding the enabled flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Calls for the access of an internal Android Permission by the user. This inquiry will show a normal
 * Android Permission request in the chayns app
 */
public class RequestPermissionCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private int    permission;
	@JSONRequired
	private String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// values() is indexed by ordinal, which equals each constant's value as declared, so 1
		// selects CAMERA and 8 selects MICROPHONE. Any index outside 0 to 8 throws
		// ArrayIndexOutOfBoundsException before the request is made.
		bci.getCallInterface().requestPermission(
				PERMISSIONS.values()[this.permission], new Callback<Boolean>() {
					@Override
					public void callback(Boolean value) {
						// The Boolean result is unboxed into the response's primitive enabled
						// field, so a null result would throw NullPointerException.
						injectJavascript(
								bci, RequestPermissionCall.this.callback, new RequestCamMicPermissionCallResponse(value)
						);
					}
				}
		);
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------
	private class RequestCamMicPermissionCallResponse {

		private boolean enabled;
		public RequestCamMicPermissionCallResponse(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public enum PERMISSIONS {
		CALENDAR(0),
		CAMERA(1),
		CONTACTS(2),
		LOCATION(3),
		PHONE(4),
		SENSORS(5),
		SMS(6),
		STORAGE(7),
		MICROPHONE(8);

		private int value;

		PERMISSIONS(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
