/*
 * Looks up cached files for the requested items and returns them to the page wrapped in a Response
 * under items. showHeaders chooses between a plain list of strings and a map whose values are
 * string-to-string maps.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;
import java.util.Map;

public class GetCachedFilesCall extends BaseChaynsCall {
	public List<String> items;
	/**
	 * Defaults to false, so the header variant runs only when the request sets it.
	 */
	public Boolean showHeaders = false;
	public String callback = null;

	/**
	 * Generic wrapper, so both result kinds reach the page under the same items key.
	 */
	private class Response<T> {
		public T items;

		Response(T items) {
			this.items = items;
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		final All allInterface = bci.getCallInterface();

		if (showHeaders) {
			allInterface.getCachedFilesWithHeaders(items, new Callback<Map<String, Map<String, String>>>() {
				@Override
				public void callback(Map<String, Map<String, String>> value) {
					// callback is optional. The lookup still runs, but its result is dropped when
					// no name was given.
					if (callback == null) {
						return;
					}

					injectJavascript(bci, callback, new Response(value));
				}
			});
		} else {
			allInterface.getCachedFiles(items, new Callback<List<String>>() {
				@Override
				public void callback(List<String> value) {
					if (callback == null) {
						return;
					}

					injectJavascript(bci, callback, new Response(value));
				}
			});
		}
	}
}
