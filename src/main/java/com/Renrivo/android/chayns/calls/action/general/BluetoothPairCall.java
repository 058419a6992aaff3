/*
 * Pairs or unpairs a Bluetooth device, or unpairs all of them, and reports success as a boolean to
 * the page callback. A given mac takes precedence: connect true pairs it, connect false unpairs
 * it, and unpairAll is then ignored. unpairAll is checked only when mac is null. If it is false
 * too, nothing runs and no reply is sent.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BluetoothPairCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	private String mac;

	@JSONRequired
	private boolean connect;

	private boolean unpairAll;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (mac != null) {
			if (connect) {
				requestHandler.getCallInterface().pairBluetoothDevice(mac, new Callback<Boolean>() {
					@Override
					public void callback(final Boolean returnValue) {
						injectJavascript(requestHandler, callback, new DevicePairCallResponse(returnValue));
					}
				});
			} else {
				requestHandler.getCallInterface().unpairBluetoothDevice(mac, new Callback<Boolean>() {
					@Override
					public void callback(final Boolean returnValue) {
						injectJavascript(requestHandler, callback, new DevicePairCallResponse(returnValue));
					}
				});
			}
		} else if (unpairAll) {
			requestHandler.getCallInterface().unpairAllBluetoothDevices(new Callback<Boolean>() {
				@Override
				public void callback(final Boolean returnValue) {
					injectJavascript(requestHandler, callback, new DevicePairCallResponse(returnValue));
				}
			});
		}
	}

	public class DevicePairCallResponse {
		/**
		 * isPaired returns this flag, so it is also true after a successful unpair or unpair-all.
		 */
		boolean operationSucceed;

		DevicePairCallResponse(final boolean response) {
			this.operationSucceed = response;
		}

		public boolean isPaired() {
			return this.operationSucceed;
		}
	}
}
