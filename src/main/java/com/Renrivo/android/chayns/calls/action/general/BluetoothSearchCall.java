/*
 * Starts or stops a Bluetooth device scan. While scanning, one page callback gets three kinds of
 * reply, chosen by the runtime type of each value the scan reports. A BluetoothDevice is a found
 * device, a Boolean marks the end of the scan, and a ConnectedBluetoothDevice follows a pairing.
 * Any other value is ignored. With enabled false the scan is stopped and no reply is sent.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BluetoothDevice;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ConnectedBluetoothDevice;

import java.util.ArrayList;

public class BluetoothSearchCall extends BaseChaynsCall {

	@JSONRequired
	private boolean enabled;

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (enabled) {
			requestHandler.getCallInterface().scanForBluetoothDevices(new Callback<Object>() {
				@Override
				public void callback(final Object value) {
					// instanceof checks on the same Object pick the reply shape. For example,
					// Boolean.TRUE becomes a reply with scanFinished true. A null value matches no
					// branch and is dropped.
					if (value instanceof BluetoothDevice) {
						injectJavascript(requestHandler, callback, new BluetoothSearchCallResponse((BluetoothDevice) value));
					} else if (value instanceof Boolean) {
						injectJavascript(requestHandler, callback, new BluetoothScanFinishedCallResponse((boolean) value));
					} else if (value instanceof ConnectedBluetoothDevice) {
						injectJavascript(requestHandler, callback, new BluetoothPairedCallResponse((ConnectedBluetoothDevice) value));
					}
				}
			});
		} else {
			// Stopping does not use callback.
			requestHandler.getCallInterface().stopBluetoothScan();
		}
	}

	private class BluetoothSearchCallResponse {
		private String name;

		private String mac;

		private ArrayList<String> uuids;

		private int type;

		private boolean paired;

		private boolean connected;

		/**
		 * Copies the found device's name, MAC, UUID list, type, and paired and connected flags.
		 */
		public BluetoothSearchCallResponse(final BluetoothDevice device) {
			this.name = device.getName();
			this.mac = device.getMacAddress();
			this.uuids = device.getUUIDS();
			this.type = device.getType();
			this.paired = device.isPaired();
			this.connected = device.isConnected();
		}
	}

	private class BluetoothScanFinishedCallResponse {
		private boolean scanFinished;

		public BluetoothScanFinishedCallResponse(final boolean scanFinished) {
			this.scanFinished = scanFinished;
		}
	}

	/**
	 * Its field names differ from the search reply: connectionOk and macAddress instead of
	 * connected and mac.
	 */
	private class BluetoothPairedCallResponse {
		boolean connectionOk;

		String macAddress;

		String name;

		public BluetoothPairedCallResponse(final ConnectedBluetoothDevice device) {
			this.connectionOk = device.isConnected();
			this.macAddress = device.getMacAddress();
			this.name = device.getName();
		}
	}
}
