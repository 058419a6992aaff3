/*
 * Forwards the params list unchanged to the host's openOPMTapp. params has no default value, so it
 * is null unless it has been assigned.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;

/**
 * Opens the OPM tapp with the given params
 */
public class OpenUserPageCall extends BaseChaynsCall {

	private ArrayList<String> params;

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().openOPMTapp(params);
	}
}
