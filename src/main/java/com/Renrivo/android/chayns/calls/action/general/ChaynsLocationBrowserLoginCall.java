/*
 * Triggers the location browser login on the call interface, with no parameters and no reply.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class ChaynsLocationBrowserLoginCall extends BaseChaynsCall {
	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().chaynsLocationBrowserLogin();
	}
}
