/*
 * Takes no parameters and asks the call interface to render the webview again. Nothing is returned
 * to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Diese Rufannahme erzwingt einen Reload der Webview
 */
public class ForceRerenderWebviewCall extends BaseChaynsCall {
	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().forceRerenderWebview();
	}
}
