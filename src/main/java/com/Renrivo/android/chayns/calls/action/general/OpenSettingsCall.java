/*
 * Opens the host's settings activity and injects the Boolean the host reports back under the
 * callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Opens the settings activity
 */
public class OpenSettingsCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Without a callback name, the settings activity is not opened at all.
		if (callback != null) {
			_requestHandler.getCallInterface().openSettingsActivity(new Callback<Boolean>() {
				@Override
				public void callback(Boolean result) {
					injectJavascript(_requestHandler, callback, result);
				}
			});
		}
	}
}
