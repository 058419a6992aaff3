/*
 * Sets the FTL volume from a JSON percentage, but only while FTL is registered.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Diese Rufannahme setzt die Lautstärke
 */
public class FTLSetVolumeCall extends BaseChaynsCall {

	/**
	 * Prozent
	 */
	@JSONRequired
	private int percent = -1;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Values outside 1 to 100, including the -1 default and 0, are ignored. Dividing by 100f
		// keeps the fraction, so 50 becomes 0.5f.
		if (bci.getCallInterface().isFTLRegistered() && percent >= 1 && percent <= 100) {
			bci.getCallInterface().setFTLVolume(percent / 100f);
		}
	}
}
