package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;

/**
 * Frame layout: |CMD|LEN|DATA[LEN]|
 */
public abstract class MokoplugBleCommand extends BleReadCommand {

    // the characteristic UUID of the command
    protected ParcelUuid characteristicUuid;
    // the command bytes
    protected byte[] data;

    public MokoplugBleCommand(ParcelUuid characteristicUuid, byte[] data) {
        this.characteristicUuid = characteristicUuid;
        // The array is stored and later returned as is, not copied, so later changes to it change
        // the command.
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public ParcelUuid getCharacteristicUuid() {
        return this.characteristicUuid;
    }
}
