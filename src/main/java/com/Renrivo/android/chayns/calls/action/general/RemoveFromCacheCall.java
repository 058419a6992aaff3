/*
 * Asks the call interface to remove the listed URIs, or everything when all is set, from the
 * cache. When a callback name was given, the removed count is reported back to the page as a
 * Response.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;

/**
 * Removes files from the cache.
 */
public class RemoveFromCacheCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	public List<String>             uris;
	public Boolean                  all      = false;
	public String                   callback = null;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().removeFromCache(
				this.uris, this.all, new Callback<Integer>() {
					@Override
					public void callback(Integer value) {
						// Without a callback name the cache removal still runs and only the report
						// is dropped.
						if (RemoveFromCacheCall.this.callback != null) {
							injectJavascript(bci, RemoveFromCacheCall.this.callback, new Response(value));
						}
					}
				}
		);
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------
	private class Response {

		/**
		 * Boxed, so a null count from the interface is passed on as it is.
		 */
		public Integer count;

		Response(Integer count) {
			this.count = count;
		}
	}
}
