/*
 * Sends a data string to the Bluetooth device through the call interface and passes whatever the
 * write reports back, unwrapped, to the page callback. Nothing is written and no reply is sent
 * when data is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BluetoothWriteCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	@JSONRequired
	private String data;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (data != null) {
			requestHandler.getCallInterface().writeToBluetoothDevice(data, new Callback<Object>() {
				@Override
				public void callback(final Object returnValue) {
					injectJavascript(requestHandler, callback, returnValue);
				}
			});
		}
	}
}
