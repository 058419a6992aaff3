/*
 * Reads the app cache value stored under key, using an access mode, and returns it to the
 * JavaScript callback wrapped as object.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Diese Rufannahme liest einen Wert von einem benannten Schlüssel ab
 * callback:
 * object: Object oder leer
 */
public class GetObjectAppCacheCall extends BaseChaynsCall {
	@JSONRequired
	private String callback;

	@JSONRequired
	private String key;

	/**
	 * Not required. It is 0 when the request omits it and is passed to getAppCache unchanged.
	 */
	private int accessMode;

	private class GetObjectAppCacheCallResponse {
		private Object object;

		public GetObjectAppCacheCallResponse(Object object) {
			this.object = object;
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		if(callback != null && key != null) {
			bci.getCallInterface().getAppCache(key, accessMode, new Callback<Object>() {
				@Override
				public void callback(Object value) {
					// When getAppCache yields null, null itself is injected rather than a wrapper
					// holding null, so the page receives no object at all.
					injectJavascript(bci, callback, value != null ? new GetObjectAppCacheCallResponse(value) : null);
				}
			});
		}
	}
}
