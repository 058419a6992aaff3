/*
 * Forwards the kiosk tapp settings to the call interface's setKioskTapp in one call, without
 * validation.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class SetKioskTappCall extends BaseChaynsCall
{
    @Override
    public void call(final BaseCallsInterface bci)
    {
        bci.getCallInterface().setKioskTapp(tappId, show, automaticClose, tappCount, password);
    }

    private int tappId;
    private boolean show;
    private int automaticClose;
    /**
     * Starts at 5. The other fields start at 0, false or null.
     */
    private int tappCount = 5;
    private String password;
}
