/*
 * Passes the cancel flag to the host's sliding QR scanner. cancel is a primitive, so it reads
 * false when it has not been set.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Opens a QR/SlidingQR scan
 */
public class OpenSlidingQRScannerCall extends BaseChaynsCall {

	@JSONRequired
	private boolean cancel;

	@Override
	public void call (final BaseCallsInterface bci) {
		bci.getCallInterface().openSlidingQRScanner(cancel);
	}
}
