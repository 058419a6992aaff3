/*
 * Asks the host to request the permissions needed for OTA and injects the RequestPermissionsResult
 * the host reports under the callback name. The result pairs a success flag with a list of missing
 * rights. Both are boxed and stored as passed, so either one can be null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class OtaRequestPermissionsCall extends BaseChaynsCall {

	@JSONOptionalRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().onRequestOtaPermissions(new Callback<RequestPermissionsResult>() {
			@Override
			public void callback(RequestPermissionsResult result) {
				injectJavascript(_requestHandler, callback, result);
			}
		});
	}

	public static class RequestPermissionsResult {
		private Boolean             successful;
		private ArrayList<String>   missingRights;

		public RequestPermissionsResult(final Boolean successful, final ArrayList<String> missingRights) {
			this.missingRights = missingRights;
			this.successful = successful;
		}
	}
}
