/*
 * Base for lock BLE messages, holding the characteristic they use and their payload. The
 * constructor stores the payload as encrypted or decrypted according to its flag and leaves the
 * other field null for a subclass to fill: read commands pass received bytes as encrypted and fill
 * the decrypted field themselves, while write commands pass plain bytes.
 */
package com.renrivo.labs.omnilibrary.OmniCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public abstract class OmniBleCommand extends BleReadCommand {
    private static final String TAG = BaseUtil.createTag(OmniBleCommand.class);

    protected final ParcelUuid characteristicUuid;
    protected byte[] encryptedData;
    protected byte[] decryptedData;

    public OmniBleCommand(boolean isEncrypted, ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        this.characteristicUuid = characteristicUuid;

        if (isEncrypted) {
            this.encryptedData = data;
        } else {
            this.decryptedData = data;
        }
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }

    public byte[] getDecryptedData() {
        return decryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
