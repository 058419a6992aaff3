/*
 * Extends the shared app settings with the scooter's BLE secret key. Setting the key also installs
 * it, as bytes, as the global AES-128 key used by ScooterBleCommand.
 */
package com.renrivo.labs.zimoscooterlibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleCommand;

public class ZimoScooterAppSettings extends DeviceAppSettings {

    private static final String TAG = BaseUtil.createTag(ZimoScooterAppSettings.class);
    private int[] bleSecretKey;

    public ZimoScooterAppSettings() {
    }

    public ZimoScooterAppSettings(int objectId, int[] bleSecretKey, String devicePassword) {
        super(objectId, devicePassword);
        setSecretKey(bleSecretKey);
    }

    public int[] getBleSecretKey() {
        return bleSecretKey;
    }

    /**
     * Besides storing the int array, this pushes its byte form into ScooterBleCommand's static
     * key, so the most recently set settings object decides the key for all commands. The no-arg
     * constructor leaves the key null and the static key untouched.
     */
    public void setSecretKey(int[] bleSecretKey) {
        this.bleSecretKey = bleSecretKey;
        ScooterBleCommand.setDeviceAes128Key(BaseUtil.toByteArray(bleSecretKey));
    }
}
