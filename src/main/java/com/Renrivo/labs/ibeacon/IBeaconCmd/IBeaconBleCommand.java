/*
 * Abstract base for the iBeacon BLE commands, holding the GATT characteristic a command targets
 * and the payload bytes sent to it; both are set once by the constructor and returned as they are
 * by the getters.
 */
package com.renrivo.labs.ibeacon.IBeaconCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public abstract class IBeaconBleCommand extends BleReadCommand {
    private static final String TAG = BaseUtil.createTag(IBeaconBleCommand.class);

    protected byte[] data;

    protected ParcelUuid characteristicUuid;

    public IBeaconBleCommand(ParcelUuid characteristicUuid,
                             byte[] data) {
        this.characteristicUuid = characteristicUuid;
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public ParcelUuid getCharacteristicUuid() {
        return this.characteristicUuid;
    }
}
