package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.omnilibrary.OmniCmd.OmniBleCommand;

public abstract class OmniBleReadCommand extends OmniBleCommand {

    /**
     * Stored as given and never checked against the OmniLockType values.
     */
    private final byte lockType;

    /**
     * Creates a new OmniBleReadCommand from encrypted data.
     * @param lockType type of lock
     * @param characteristicUuid where was the data read/notified from
     * @param encryptedData what was read/notified
     * @throws DeviceException
     */
    public OmniBleReadCommand(byte lockType, ParcelUuid characteristicUuid, byte[] encryptedData) throws DeviceException {
        // decryptedData stays null here. Subclasses fill it from the received bytes.
        super(true, characteristicUuid, encryptedData);

        this.lockType = lockType;
    }

    public byte getLockType() {
        return lockType;
    }
}
