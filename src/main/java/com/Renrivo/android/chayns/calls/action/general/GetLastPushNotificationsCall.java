/*
 * Returns the stored push notifications synchronously. The list is read straight from the call
 * interface and injected at once, wrapped under items.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;

import java.util.ArrayList;

public class GetLastPushNotificationsCall extends BaseChaynsCall {
	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Only a null callback stops the call. An empty name still passes this check.
		if (callback != null) {
			ArrayList<JsonPushEventModel> lastPushNotifications = bci.getCallInterface().getLastPushNotifications();
			this.injectJavascript(bci, callback, new GetLastPushNotificationsCallResponse(lastPushNotifications));
		}
	}

	/**
	 * Exists only to place the list under the items key in the injected result.
	 */
	private class GetLastPushNotificationsCallResponse {
		private ArrayList<JsonPushEventModel> items;

		public GetLastPushNotificationsCallResponse(ArrayList<JsonPushEventModel> items) {
			this.items = items;
		}
	}
}
