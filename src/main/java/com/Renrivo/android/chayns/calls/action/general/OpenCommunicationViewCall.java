/*
 * Opens the host's communication view with the given view id, URL, header, replace flag, shadow
 * setting, view-change and back-click callback names and custom content. When the view reports
 * back with a string, that string is parsed as CloseInternalURLCallData. Its data is then returned
 * to the page as closeParams under the callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader;
import com.google.gson.Gson;

/**
 * The type Open communication view call.
 */
public class OpenCommunicationViewCall extends BaseChaynsCall {
	private String       callback;
	private IntercomHeader header;
	private String       viewId;
	private String       url;
	/**
	 * Defaults to false, so the view is not replaced unless replace is set.
	 */
	private boolean      replace               = false;
	private boolean      shadowVisibleOnScroll;
	private String       onViewChange;
	private String       onBackClick;
	private Object       customContent;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().openCommunicationActivity(viewId, url, replace, header, shadowVisibleOnScroll, onViewChange, onBackClick, new Callback<String>() {
			@Override
			public void callback(final String result) {
				CloseInternalURLCall.CloseInternalURLCallData closeParamsObject = null;
				try {
					// Parse errors are caught and their stack trace is printed, so the callback
					// still fires. If parsing throws or yields null, closeParams is sent as null.
					closeParamsObject = new Gson().fromJson(result, CloseInternalURLCall.CloseInternalURLCallData.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				injectJavascript(_requestHandler, callback, new CloseParamsResponse(closeParamsObject != null ? closeParamsObject.getData() : null));
			}
		}, customContent);
	}

	/**
	 * The type Close params response.
	 */
	private class CloseParamsResponse {
		private Object closeParams;

		public CloseParamsResponse(final Object closeParams) {
			this.closeParams = closeParams;
		}
	}
}
