/*
 * Registers or clears the page's listener for admin-switch changes. With a callback name, call
 * wraps it in a Callback<Integer>, and each mode the interface reports is sent back to the page
 * through injectJavascript. Without one, passing null to registerSetAdminSwitch drops the
 * registration.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SetAdminSwitchCall extends BaseChaynsCall
{
    @JSONOptionalRequired // without this the call can be triggered with function set to NULL meaning the callback should be removed
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        if (callback != null)
        {
            bci.getCallInterface().registerSetAdminSwitch(new Callback<Integer>()
            {
                @Override
                public void callback(Integer mode)
                {
                    // A null mode still reaches the page, as a null payload, so the page hears of
                    // the change even without a value.
                    if (mode != null)
                    {
                        injectJavascript(bci, callback, new SetAdminSwitchResponse(mode));
                    } else
                    {
                        injectJavascript(bci, callback, null);
                    }
                }
            });
        } else
        {
            bci.getCallInterface().registerSetAdminSwitch(null);
        }
    }

    public static class SetAdminSwitchResponse
    {
        private int mode;

        public SetAdminSwitchResponse(int mode)
        {
            this.mode = mode;
        }
    }
}
