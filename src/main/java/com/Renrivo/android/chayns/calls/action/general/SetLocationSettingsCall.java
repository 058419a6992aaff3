/*
 * Passes the boxed setQrScannerAvailable flag, which may be null, to the call interface's
 * setLocationSettings without checking it.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class SetLocationSettingsCall extends BaseChaynsCall
{
    private Boolean setQrScannerAvailable; // is the QR scanner available

    @Override
    public void call(final BaseCallsInterface bci)
    {
        bci.getCallInterface().setLocationSettings(setQrScannerAvailable);
    }
}
