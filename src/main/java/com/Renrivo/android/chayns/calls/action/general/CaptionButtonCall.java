/*
 * Shows or hides a caption button. When enabled, the button is shown with the given name, and each
 * press sends a reply with a null payload to the page callback. When disabled, the button is
 * hidden and name and callback go unused. getName exposes the configured name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class CaptionButtonCall extends BaseChaynsCall {

	@JSONRequired
	private boolean enabled;

	@JSONRequired
	private String name;

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (this.enabled) {
			requestHandler.getCallInterface().showCaptionButton(name, new Callback<Void>() {
				@Override
				public void callback(final Void ret) {
					injectJavascript(requestHandler, callback, null);
				}
			});
		} else {
			requestHandler.getCallInterface().hideCaptionButton();
		}
	}

	public String getName() {
		return this.name;
	}
}
