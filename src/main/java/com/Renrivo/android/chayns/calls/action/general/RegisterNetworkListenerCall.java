package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Sends the current network state to the callback. If ongoing is set, the app is additionally
 * registered to be informed about changes of the connected network type.
 */
public class RegisterNetworkListenerCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private String callback;
	private boolean ongoing;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// Without a callback nothing is registered and no state is sent.
		if (this.callback != null) {
			// With ongoing set, the change listener is registered before the first state is sent.
			if (this.ongoing) {
				bci.getCallInterface().registerNetworkChange(
						new Callback<NetworkInfo>() {
							@Override
							public void callback(NetworkInfo value) {
								injectJavascript(bci, RegisterNetworkListenerCall.this.callback, value);
							}
						}
				);
			}
			// The current state is always sent once, whether or not ongoing is set.
			injectJavascript(bci, this.callback, bci.getCallInterface().getNetworkInfo());
		}
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------
	public static class NetworkInfo {

		// --------------- CLASS FIELDS -------------------------------------------------------
		private int type = 0;
		private boolean isConnected;
		// --------------- CONSTRUCTOR --------------------------------------------------------

		public NetworkInfo(int type, boolean isConnected) {
			this.type = type;
			this.isConnected = isConnected;
		}
		// --------------- PUBLIC METHODS -----------------------------------------------------

		public boolean isConnected() {
			return this.isConnected;
		}
	}
}
