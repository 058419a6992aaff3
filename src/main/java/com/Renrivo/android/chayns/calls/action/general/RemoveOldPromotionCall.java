/*
 * Clears a stored promotion id through the call interface and, once the interface confirms,
 * injects the page's callback with no data.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Calls for clearing a possibly old promotion id.
 */
public class RemoveOldPromotionCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONOptionalRequired
	private String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// The callback field is optional, yet the completion handler is always registered and
		// always hands that field to injectJavascript, so a null name reaches it unchanged.
		bci.getCallInterface().removeOldPromotion(
				new Callback<Void>() {
					@Override
					public void callback(Void value) {
						injectJavascript(bci, RemoveOldPromotionCall.this.callback, null);
					}
				}
		);
	}
}
