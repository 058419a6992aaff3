/*
 * Asks the call interface to take a camera recorder snapshot and returns the snap file string to
 * the page callback, wrapped as snapFile. videoServerUrl is optional, may be null, and is passed
 * after the callback. When callback is null no snapshot is requested.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class CameraRecorderSnapCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	private String videoServerUrl;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (callback != null) {
			requestHandler.getCallInterface().snapCameraRecorder(new Callback<String>() {
				@Override
				public void callback(final String returnValue) {
					injectJavascript(requestHandler, callback, new CaptureSnapCallResponse(returnValue));
				}
			}, videoServerUrl);
		}
	}

	private class CaptureSnapCallResponse {
		private String snapFile;

		public CaptureSnapCallResponse(final String snapFile) {
			this.snapFile = snapFile;
		}
	}
}
