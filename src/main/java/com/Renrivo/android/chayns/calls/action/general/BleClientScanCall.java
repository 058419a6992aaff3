/*
 * Starts or stops BLE device scanning through the call interface, using the given setup key. Each
 * status index the interface reports is sent to the JavaScript callback, wrapped in an object with
 * a single bleStatus field.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BleClientScanCall extends BaseChaynsCall {

	@JSONRequired private boolean enabled;
	@JSONRequired private String setupKey;
	@JSONRequired private String callback;

	private class BleScanCallResponse {
		private int bleStatus;

		public BleScanCallResponse(int bleStatus) {
			this.bleStatus = bleStatus;
		}
	}

	@Override public void call(final BaseCallsInterface requestHandler) {
		// Every status passed in is injected as it arrives, so one call can produce several
		// injections if the interface reports more than once.
		Callback<Integer> statusCallback = new Callback<Integer>() {
			@Override public void callback(Integer statusIndex) {
				injectJavascript(requestHandler, callback, new BleScanCallResponse(statusIndex));
			}
		};
		All callInterface = requestHandler.getCallInterface();
		callInterface.bleScanDevices(enabled, setupKey, statusCallback);
	}
}
