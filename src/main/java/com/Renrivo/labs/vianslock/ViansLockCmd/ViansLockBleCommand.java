/*
 * Holds what each lock BLE command carries: the characteristic UUID it targets and its raw bytes.
 * The constructor sets both once, the getters read them back, and the write and read command
 * subclasses reuse this storage.
 */
package com.renrivo.labs.vianslock.ViansLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public abstract class ViansLockBleCommand extends BleReadCommand {
    @SuppressWarnings("unused")
    private static final String TAG = BaseUtil.createTag(ViansLockBleCommand.class);

    // the characteristic UUID of the command
    protected ParcelUuid characteristicUuid;
    // the command bytes
    protected byte[] data;

    /**
     * Stores both references as given, so null or empty bytes pass through unchecked.
     */
    public ViansLockBleCommand(ParcelUuid characteristicUuid, byte[] data) {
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
