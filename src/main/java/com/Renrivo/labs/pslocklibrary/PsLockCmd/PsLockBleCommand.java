/*
 * Base type for lock BLE commands and notifications. It pairs a GATT characteristic UUID with the
 * raw bytes written to it or received from it. Subclasses build or parse the bytes and pass both
 * values to this constructor, which stores them without checking.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public abstract class PsLockBleCommand extends BleReadCommand {

    private static final String TAG = BaseUtil.createTag(PsLockBleCommand.class);

    protected ParcelUuid characteristicUuid;
    /**
     * Held by reference. The constructor does not copy the array it receives.
     */
    protected byte[] data;

    public PsLockBleCommand(ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        this.characteristicUuid = characteristicUuid;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }
}
