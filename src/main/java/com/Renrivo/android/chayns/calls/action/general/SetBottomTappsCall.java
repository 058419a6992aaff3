/*
 * Maps the numeric iconStyleId to an IconStyle, then asks the call interface to show the given
 * tapps in the bottom bar, passing selectedTapp and the style along. The call is skipped when the
 * list is null or empty.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

import java.util.ArrayList;

public class SetBottomTappsCall extends BaseChaynsCall
{
    private int iconStyleId;

    @JSONRequired
    private ArrayList<Tapp> tapps;

    private int selectedTapp;
    private IconStyle tappsIconStyle;

    @Override
    public void call(BaseCallsInterface bci)
    {
        // The ids line up with IconStyle values except in the fallback: 1 to 3 pick REGULAR, LIGHT
        // and DUOTONE, while 0 or any unknown id such as 7 falls back to SOLID.
        switch (iconStyleId)
        {
            case 1:
                tappsIconStyle = IconStyle.REGULAR;
                break;
            case 2:
                tappsIconStyle = IconStyle.LIGHT;
                break;
            case 3:
                tappsIconStyle = IconStyle.DUOTONE;
                break;
            default:
                tappsIconStyle = IconStyle.SOLID;
                break;
        }

        // With an empty list no interface call is made, so the bottom tapps are left untouched by
        // this call.
        if (tapps != null && tapps.size() > 0)
        {
            bci.getCallInterface().setBottomTapps(tapps, selectedTapp, tappsIconStyle);
        }
    }

    public enum IconStyle
    {
        SOLID(0),
        REGULAR(1),
        LIGHT(2),
        DUOTONE(3);

        private int value;

        IconStyle(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
