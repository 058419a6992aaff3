/*
 * Fetches the Bluetooth device that the call interface reports as connected and sends it to the
 * page callback as a flat reply. The reply holds the name, MAC, UUIDs, type, and paired and
 * connected flags. The callback takes an Object, and only BluetoothDevice values produce a reply,
 * so any other value, null included, gets no response.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BluetoothDevice;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class BluetoothGetConnectedDeviceCall extends BaseChaynsCall {
	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		requestHandler.getCallInterface().getConnectedBluetoothDevice(new Callback<Object>() {
			@Override
			public void callback(final Object value) {
				if (value instanceof BluetoothDevice) {
					injectJavascript(requestHandler, callback, new BluetoothConnectedResponse((BluetoothDevice) value));
				}
			}
		});
	}

	/**
	 * It has the same fields as the reply in BluetoothConnectionListenerCall, so both calls give
	 * the page one device shape.
	 */
	private class BluetoothConnectedResponse {
		private String name;

		private String mac;

		private ArrayList<String> uuids;

		private int type;

		private boolean paired;

		private boolean connected;

		public BluetoothConnectedResponse(final BluetoothDevice device) {
			this.name = device.getName();
			this.mac = device.getMacAddress();
			this.uuids = device.getUUIDS();
			this.type = device.getType();
			this.paired = device.isPaired();
			this.connected = device.isConnected();
		}
	}
}
