/*
 * Reports device and permission states for a list of requested fields back to a JavaScript
 * callback. The call interface answers with an AccessStateResult holding two string-to-integer
 * maps. The two enums define integer codes, with -1 meaning error in both.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetAccessStateCall extends BaseChaynsCall {

	//List of permissions which have to be checked. Required.
	List<String> fields;

	//Name of the callback function. Required
	String callback;


	@Override
	public void call(final BaseCallsInterface bci) {

		// Without a callback name there is nowhere to deliver the result, so nothing is queried.
		if( callback != null && !callback.isEmpty()) {
			// A missing fields list is replaced by an empty one, so getAccessState is not handed
			// null.
			if (fields == null) {
				fields = new ArrayList<>();
			}
			bci.getCallInterface().getAccessState(fields, new Callback<AccessStateResult>() {
				@Override
				public void callback(AccessStateResult value) {
					injectJavascript(bci, callback, value);
				}
			});
		}

    }


	public static class AccessStateResult   {
		public AccessStateResult(HashMap<String, Integer> deviceStatus, HashMap<String, Integer> permissionStatus){
			this.deviceStatus = deviceStatus;
			this.permissionStatus = permissionStatus;
		}

		public HashMap<String, Integer> deviceStatus;
		public HashMap<String, Integer> permissionStatus;

	}

	/**
	 * Use getValue rather than the ordinal: ERROR has ordinal 0 but code -1.
	 */
	public enum DeviceStatus {
		ERROR(-1),
		DISABLED(1),
		ENABLED(2),
		NO_PERMISSION(3),
		NOT_AVAILABLE(4);

		private int mValue;

		DeviceStatus(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum PermissionStatus {
		ERROR(-1),
		NOT_GRANTED(1),
		GRANTED(2),
		CAN_NOT_REQUEST(3),
		SHOULD_NOT_REQUEST(4);

		private int mValue;

		PermissionStatus(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

	}

}
