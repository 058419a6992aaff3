/*
 * Asks the call interface whether Bluetooth is enabled and forwards each
 * BluetoothEnabledCallResponse unchanged to the page callback. interval and getStatusChange are
 * passed through and default to 0 and false when not set. ongoing starts as false. Nothing is
 * requested when callback is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BluetoothEnabledCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	private int interval;

	private boolean getStatusChange;

	private boolean ongoing = false;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (callback != null) {
			requestHandler.getCallInterface().isBluetoothEnabled(this.interval, this.ongoing, this.getStatusChange, new Callback<BluetoothEnabledCallResponse>() {
				@Override
				public void callback(final BluetoothEnabledCallResponse returnValue) {
					injectJavascript(requestHandler, callback, returnValue);
				}
			});
		}
	}
}
