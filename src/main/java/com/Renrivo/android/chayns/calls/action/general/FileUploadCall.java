/*
 * Asks the call interface to upload a file to serverUrl, restricted to a MIME pattern chosen by
 * index. The Response it gets back is injected into the page's JavaScript callback. A null or
 * blank serverUrl makes the call do nothing.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Diese Rufannahme erlaubt das hochladen von Dateien.
 * callback:
 * BASE64 String wenn alles ok
 * error string when something went wrong
 */
public class FileUploadCall extends BaseChaynsCall {

	/**
	 * Order matters here: mimeType picks these constants by position, so 0 gives documents and 3
	 * gives video.
	 */
	private enum MIME_TYPE {
		DOCUMENTS("application/*|text/*"),
		AUDIO("audio/*"),
		IMAGE("image/*"),
		VIDEO("video/*");

		private String value;

		MIME_TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	public static class Response {
		private Object response;

		public Response(Object response) {
			this.response = response;
		}
	}

	@JSONRequired
	private String serverUrl;

	private int mimeType = -1;

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface baseCallsInterface) {
		if(serverUrl != null && serverUrl.trim().length() > 0) {
			String type = "*/*";

			if(mimeType >= 0 && mimeType < MIME_TYPE.values().length){
				type = MIME_TYPE.values()[mimeType].getValue();
			}

			baseCallsInterface.getCallInterface().uploadFile(serverUrl, type, new Callback<Response>() {
				@Override
				public void callback(Response response) {
					injectJavascript(baseCallsInterface, callback, response);
				}
			});
		}
	}
}
