/*
 * Stores an arbitrary object in the app cache under key, together with an access mode and an
 * optional tapp id list, by calling setAppCache. Nothing happens when key is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

import java.util.ArrayList;

public class SetObjectAppCacheCall extends BaseChaynsCall
{
    @JSONRequired
    private String key;
    private Object object;
    /**
     * An unset value also reads as 0, so leaving accessMode out gives the default mode.
     */
    private int accessMode; //0 = default; 1 = all tapps; 2 = selected Programstick
    private ArrayList<Integer> tappIDs;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        if (key != null)
        {
            bci.getCallInterface().setAppCache(key, object, accessMode, tappIDs);
        }
    }
}
