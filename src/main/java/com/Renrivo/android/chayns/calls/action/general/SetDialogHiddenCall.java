/*
 * Passes the page's setDialogHidden flag straight to the call interface's setDialogHidden, with no
 * checks and no callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class SetDialogHiddenCall extends BaseChaynsCall
{
    /**
     * A package-private primitive, so it reads false unless set.
     */
    @JSONRequired
    boolean setDialogHidden;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        bci.getCallInterface().setDialogHidden(setDialogHidden);
    }
}
