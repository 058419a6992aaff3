/*
 * Passes the timestamp Long to the host's setOtaServerTime; this method injects nothing back into
 * the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class OtaSetServerTimeStampCall extends BaseChaynsCall {

	@JSONRequired
	private Long   timestamp;
	@JSONOptionalRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().setOtaServerTime(timestamp);
	}
}
