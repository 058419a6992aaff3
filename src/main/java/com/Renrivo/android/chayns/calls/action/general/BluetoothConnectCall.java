/*
 * Connects to or disconnects from a classic Bluetooth device named by its MAC address, then
 * reports success as a boolean to the page callback. If no service UUID is given, the Serial Port
 * Profile UUID is used. The heartbeat value is passed on only when connecting. Both paths wrap the
 * result in the same DeviceConnecCallResponse.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BluetoothConnectCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	@JSONRequired
	private String mac;

	private String uuid;

	@JSONRequired
	private boolean connect;

	private String heartbeat;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		// mac gates both branches, even disconnect, which does not use it. With mac null nothing
		// happens and no reply is sent.
		if (mac != null) {
			// The default is written back into the field, so the object keeps it after this call.
			if (uuid == null) {
				// Serial Port Profile UUID
				uuid = "00001101-0000-1000-8000-00805f9b34fb";
			}

			if (connect) {
				requestHandler.getCallInterface().connectBluetoothDevice(this.mac, this.uuid, this.heartbeat, new Callback<Boolean>() {
					@Override
					public void callback(final Boolean returnValue) {
						injectJavascript(requestHandler, callback, new DeviceConnecCallResponse(returnValue));
					}
				});
			} else {
				// Disconnect receives no MAC, UUID or heartbeat.
				requestHandler.getCallInterface().disconnectBluetoothDevice(new Callback<Boolean>() {
					@Override
					public void callback(final Boolean returnValue) {
						injectJavascript(requestHandler, callback, new DeviceConnecCallResponse(returnValue));
					}
				});
			}
		}
	}

	public class DeviceConnecCallResponse {

		/**
		 * True when the connect or disconnect succeeded. isConnected returns this flag, so it is
		 * also true after a successful disconnect.
		 */
		private boolean operationSucceed;

		DeviceConnecCallResponse(final boolean response) {
			this.operationSucceed = response;
		}

		public boolean isConnected() {
			return this.operationSucceed;
		}
	}
}
