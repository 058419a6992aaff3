/*
 * Describes a request to turn notifications on or off for one characteristic, optionally within a
 * named service, and supplies the single-byte value to write for it.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.ParcelUuid;

public class SetNotificationData
{
    private ParcelUuid serviceUuid;
    private ParcelUuid characteristicUuid;
    private boolean enableNotify;

    public SetNotificationData(ParcelUuid serviceUuid, ParcelUuid characteristicUuid, boolean enableNotify)
    {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.enableNotify = enableNotify;
    }

    /**
     * The service UUID stays null with this constructor, so getServiceUuid() returns null.
     */
    public SetNotificationData(ParcelUuid characteristicUuid, boolean enableNotify)
    {
        this.characteristicUuid = characteristicUuid;
        this.enableNotify = enableNotify;
    }

    public ParcelUuid getServiceUuid()
    {
        return serviceUuid;
    }

    public ParcelUuid getCharacteristicUuid()
    {
        return characteristicUuid;
    }

    public boolean isEnableNotify()
    {
        return enableNotify;
    }

    /**
     * A new one-byte array on each call: 0x01 when enabling, 0x00 when disabling.
     */
    public byte[] getNotificationEnabledData()
    {
        return enableNotify ? new byte[]{ 0x01 } : new byte[] {0x00};
    }
}
