/*
 * Calls the host's openPhoneSettings with no parameters; nothing is returned to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Open Phone settings call, opens phone settings
 */
public class OpenPhoneSettingsCall extends BaseChaynsCall {

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().openPhoneSettings();
	}
}
