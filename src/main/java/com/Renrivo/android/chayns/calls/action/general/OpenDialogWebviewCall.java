/*
 * Opens a dialog webview on the host with the given content and display flags, and injects each
 * non-null JsonObject the host reports back under the callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.JsonObject;

/**
 * The type Open dialog webView call.
 */
public class OpenDialogWebviewCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;
	@JSONRequired
	private Object dialogContent;
	private boolean showTabbar;
	private boolean blur;
	private boolean fixOrientation;
	private String externalDialogUrl;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Without dialogContent, no dialog is opened and no callback is registered.
		if (dialogContent != null) {
			_requestHandler.getCallInterface().openDialogWebview(new Callback<JsonObject>() {
				@Override
				public void callback(final JsonObject result) {
					// Null results are dropped, so the page gets no reply for them.
					if (result != null) {
						injectJavascript(_requestHandler, callback, result);
					}
				}
			}, showTabbar, blur, fixOrientation, externalDialogUrl, dialogContent);
		}
	}
}
