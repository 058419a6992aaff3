/*
 * Base for this package's read and write commands. It pairs the GATT characteristic a command
 * targets with its payload bytes, both set by the constructor and read back through the getters.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public abstract class IWeechBleCommand extends BleReadCommand {
    private static final String TAG = BaseUtil.createTag(IWeechBleCommand.class);


    protected ParcelUuid characteristicUuid;

    /**
     * Empty for commands built by getReadCommand; for writes it holds the encoded action value.
     */
    protected byte[] data;


    public IWeechBleCommand(ParcelUuid characteristicUuid, byte[] data) {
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
