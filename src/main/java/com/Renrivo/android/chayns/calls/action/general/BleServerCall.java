/*
 * Turns the device's BLE server on or off through the call interface. Each response it reports is
 * sent to the JavaScript callback as a status number plus a device list. BleServerStatus gives the
 * status numbers explicit values. The UUID strings are public static fields that other code can
 * read.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.BleDevice;
import com.Renrivo.android.chayns.calls.data.BleServerResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;

public class BleServerCall extends BaseChaynsCall {

	/**
	 * Values are set explicitly, so the numbers do not depend on the order of the constants.
	 */
	public static enum BleServerStatus {
		ADVERTISING(0),
		STARTED(1),
		STOPPED(2);

		private int value;

		BleServerStatus(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	/**
	 * These strings are shared by every user of the class. They are not final, so an assignment
	 * anywhere changes them for all users.
	 */
	public static String SERVICE_UUID = "00007a72-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_UUID = "7a3e7a72-5bdb-405c-bc19-d4f5b13ab9b1";
	public static String DISCRIPTOR_UUID =  "00002902-0000-1000-8000-00805f9b34fb";

	@JSONRequired private boolean enabled;
	@JSONRequired private String callback;

	private class BleServerCallResponse {
		private int bleStatus;
		private List<BleDevice> bleDevices;

		public BleServerCallResponse(BleServerResponse serverResponse) {
			// The status and device list are read out of the server response once, when this
			// object is built.
			bleStatus = serverResponse.getBleStatus();
			bleDevices = serverResponse.getDevices();
		}
	}

	@Override public void call(final BaseCallsInterface requestHandler) {
		// The callback is typed Object and cast inside, so anything other than a BleServerResponse
		// passed in throws ClassCastException before any injection.
		Callback<Object> serverCallCallback = new Callback<Object>() {
			@Override public void callback(Object serverResponse) {
				injectJavascript(requestHandler, callback, new BleServerCallResponse((BleServerResponse) serverResponse));
			}
		};

		All callInterface = requestHandler.getCallInterface();
		callInterface.bleServer(enabled, serverCallCallback);
	}
}
