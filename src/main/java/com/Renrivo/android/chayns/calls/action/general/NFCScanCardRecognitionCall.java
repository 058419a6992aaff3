/*
 * Switches NFC card recognition on or off through the host's call interface, but only when the
 * host reports NFC as available. When enabled is true and a callback name is set, NFC is enabled
 * and a recognition listener is registered with the interval, the vibrate flag and the
 * silentDisconnectCallback name. Each NFCRecognitionModel the listener yields is injected under
 * the callback name. In every other case NFC is disabled.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * The type Scan card recognition call.
 */
public class NFCScanCardRecognitionCall extends BaseChaynsCall {


	public static class NFCRecognitionModel {


		public NFCRecognitionModel(String rfid, boolean connected) {
			this.rfid = rfid;
			this.connected = connected;
		}

		private String rfid;
		private boolean connected;

		public boolean isConnected() {
			return connected;
		}
	}

	/**
	 * These defaults apply unless they are overwritten: vibration is on and the interval is 200.
	 */
	private boolean vibrate = true;
	private int interval = 200;
	private String callback;
	private boolean enabled;
	private String silentDisconnectCallback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {

		if (_requestHandler.getCallInterface().isNFCAvailable()) {
			// A missing callback name is treated as a disable request, even when enabled is true.
			if (enabled && callback != null) {
				_requestHandler.getCallInterface().enableNFC();
				_requestHandler.getCallInterface().registerNFCRecognition(interval, vibrate, silentDisconnectCallback, new Callback<NFCRecognitionModel>() {
					@Override
					public void callback(NFCRecognitionModel result) {
						injectJavascript(_requestHandler, callback, result);
					}
				});
			} else {
				_requestHandler.getCallInterface().disableNFC();
			}
		}

	}
}
