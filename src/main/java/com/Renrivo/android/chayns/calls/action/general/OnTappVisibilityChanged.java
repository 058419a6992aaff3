/*
 * Registers a listener for tapp visibility events with the host. For each ON_SHOW, ON_HIDE or
 * ON_REFRESH event, it injects a response holding the event's number under the callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class OnTappVisibilityChanged extends BaseChaynsCall {

	public enum TappEvent {
		ON_SHOW, ON_HIDE, ON_REFRESH
	}

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().registerTappVisibilityChange(new Callback<TappEvent>() {
			@Override
			public void callback(TappEvent result) {
				injectJavascript(_requestHandler, callback, new OnTappVisibilityChangedResponse(result));
			}
		});
	}


	private class OnTappVisibilityChangedResponse {

		public OnTappVisibilityChangedResponse(TappEvent tappEvent) {
			// Sends the ordinal, so ON_SHOW is 0, ON_HIDE is 1 and ON_REFRESH is 2. Reordering
			// TappEvent changes the numbers the page receives.
			this.tappEvent = tappEvent.ordinal();
		}

		private int tappEvent;
	}
}
