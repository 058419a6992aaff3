/*
 * Gives the iBeacon module its settings type: a DeviceAppSettings subclass built from an activity
 * id alone, with no fields or behavior beyond its base class.
 */
package com.renrivo.labs.ibeacon;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IBeaconAppSettings extends DeviceAppSettings
{
    private static final String TAG = BaseUtil.createTag(IBeaconAppSettings.class);

    //----------------------------------------------------------------------------------------------------------------

    public IBeaconAppSettings(int activityId)
    {
        super(activityId, "");
    }
}
