package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/**
 * with this method it's possible to register callbacks for certain actions. Once this action is executed
 * the callback is triggered on the site with the action's data
 */
public class SetActionCallbackCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	public String actionType;
	@JSONRequired
	public String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		if (this.callback != null && this.actionType != null) {
			// MAIL is the default, so any action type other than "mail" also maps to MAIL.
			ActionTypes gottenType = ActionTypes.MAIL;
			switch (this.actionType) {
				case "mail":
					gottenType = ActionTypes.MAIL;
					break;
			}

			All callInterface = bci.getCallInterface();
			// If there is no call interface the call returns without registering anything.
			if (callInterface == null) {
				return;
			}
			callInterface.setActionCallback(
					new Callback<Map<String, Object>>() {
						@Override
						public void callback(Map<String, Object> value) {
							// The action's data map is injected into the callback each time the
							// action fires.
							injectJavascript(bci, SetActionCallbackCall.this.callback, value);
						}
					},
					gottenType
			);
		}
	}
	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	public enum ActionTypes {
		MAIL
	}
}
