/*
 * Decodes a cabinet lock frame. After a two-byte header check, it recovers the XOR mask from byte
 * 3, unmasks the key, command and payload, and checks the trailing CRC byte. It also rebuilds the
 * frame with the decoded fields as decryptedData, and exposes the command byte through predicates
 * for the answer types a caller may receive.
 */
package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniLockType;
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil;

public class CabinetBleReadCommand extends OmniBleReadCommand {
    private static final int idxDataLength = 2;
    private static final int idxRandomNum = 3;
    private static final int idxKey = 4;
    private static final int idxCmd = 5;
    private static final int idxData = 6;

    private byte randomNum;
    private byte key;
    private byte cmd;
    private byte[] data;
    private boolean crcCheckOk;

    public CabinetBleReadCommand(ParcelUuid uuidReadBle, byte[] encryptedData) throws DeviceException {
        super(OmniLockType.Cabinet,uuidReadBle,encryptedData);

        if (encryptedData[0] != (byte) 0xA3 || encryptedData[1] != (byte) 0xA4) {
            throw new DeviceException(ProgressErrorType.INVALID_DATA_RECEIVED);
        }

        byte dataLength = encryptedData[idxDataLength];
        randomNum = encryptedData[idxRandomNum];
        // The mask is the unsigned byte minus 50, wrapped back to a byte: raw 0x40 (64) gives 14,
        // and raw 0x10 (16) gives -34, which is 0xDE.
        byte realRandomNum = (byte) (BaseUtil.getUByte(randomNum) - 50);
        randomNum = realRandomNum;
        key = (byte) (encryptedData[idxKey] ^ randomNum);
        cmd = (byte) (realRandomNum ^ encryptedData[idxCmd]);

        // The length is a signed byte; zero gives an empty payload and puts the CRC byte right
        // after the command at index 6. A length of 2 unmasks bytes 6 and 7 and reads the CRC at
        // 8.
        if (dataLength > 0) {
            data = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                data[i] = (byte) (encryptedData[idxData + i] ^ randomNum);
            }
        } else {
            data = new byte[0];
        }

        int idxCrcChk = idxData + dataLength;
        byte crcChkRec = encryptedData[idxCrcChk];
        byte crcChkCalc = OmniCabinetUtil.calculateCabinetCrc(encryptedData, idxCrcChk);
        // A mismatch does not throw, so callers have to check isCrcCheckOk themselves.
        crcCheckOk = crcChkRec == crcChkCalc;

        // The CRC is copied as received, and any bytes after it stay zero.
        decryptedData = new byte[encryptedData.length];
        decryptedData[0] = encryptedData[0];
        decryptedData[1] = encryptedData[1];
        decryptedData[idxDataLength] = encryptedData[idxDataLength];
        decryptedData[idxRandomNum] = realRandomNum;
        decryptedData[idxKey] = key;
        decryptedData[idxCmd] = cmd;
        for (int i = 0; i < dataLength; i++) {
            decryptedData[idxData + i] = data[i];
        }
        decryptedData[idxCrcChk] = crcChkRec;
    }

    public byte getRandomNum() {
        return randomNum;
    }

    public byte getKey() {
        return key;
    }

    public byte getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isCrcCheckOk() {
        return crcCheckOk;
    }

    /**
     * These comparisons use the unmasked command byte, not the raw byte at index 5.
     */
    public boolean isErrorCommand() {
        return cmd == (byte) 0x10;
    }

    public boolean isVerifingKeyCommand() {
        return cmd == (byte) 0x01;
    }

    public boolean isOpeningInstructionCommand() {
        return cmd == (byte) 0x05;
    }

    public boolean isGetStatusCommand() {
        return cmd == (byte) 0x31;
    }

    public boolean isChangePasswordCommand() {
        return cmd == (byte) 0x33;
    }

    public boolean isSetLowBatteryUnlockMode() { return cmd == (byte) 0x35; }
}
