package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Registers the refresh call on the user. If the call is triggered, the given callback is executed
 * asynchronously. Without a callback the registration is removed.
 */
public class RefreshRequestedCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONOptionalRequired
	private String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {

		// Passing null replaces any earlier registration, so a call without a callback removes the
		// refresh handler.
		if (this.callback != null) {
			bci.getCallInterface().registerRefreshRequest(new Callback<Void>() {
				@Override
				public void callback(Void value) {
					// The callback field is read when the refresh fires, not when the handler is
					// registered.
					injectJavascript(bci, RefreshRequestedCall.this.callback, null);
				}
			});
		}
		else {
			bci.getCallInterface().registerRefreshRequest(null);
		}
	}
}
