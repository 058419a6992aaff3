/*
 * Registers a listener with the call interface so that each tapp action's parameter map is sent to
 * the page's named callback. It returns without registering when the callback name or the call
 * interface is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public class SetTappActionCallbackCall extends BaseChaynsCall{
	public String callback;

    @Override
	public void call(final BaseCallsInterface bci) {
		if (callback == null){
            return;
        }
		
		final All callInterface = bci.getCallInterface();

		if(callInterface == null){
			return;
		}

		callInterface.setTappActionCallback(new Callback<Map<String, Object>>() {

			@Override
			public void callback(Map<String, Object> parameters) {
                injectJavascript(bci, callback, parameters);
			}
		});
	}

}
