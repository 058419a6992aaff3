/*
 * Asks the call interface whether an external QR code scanner is connected. The response, holding
 * a single connected flag, is passed to the JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Mit dieser Rufannahme kann überprüft werden ob die App zu einem externen QR-Gerät verbunden ist
 */
public class GetQrScanConnectionCall extends BaseChaynsCall {
	@JSONRequired
	private String callback;

	/**
	 * Its one flag is set only through the constructor.
	 */
	public static class ExternalQRScannerConnectedResponse {
		private boolean connected;

		public ExternalQRScannerConnectedResponse(boolean connected) {
			this.connected = connected;
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		// Without a callback name the connection check is not started at all.
		if (callback != null) {
			bci.getCallInterface().checkConnectedQrCodeScanner(new Callback<ExternalQRScannerConnectedResponse>() {
				@Override
				public void callback(ExternalQRScannerConnectedResponse value) {
					injectJavascript(bci, callback, value);
				}
			});
		}
	}
}
