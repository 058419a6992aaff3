/*
 * Builds and parses 16-byte scooter BLE packages. One constructor takes plain fields for sending;
 * the other decrypts a received package with the shared static key and splits it into header,
 * command, length and data. getDecryptedPackage lays the fields back out with zero padding, and
 * getEncryptedPackage encrypts that result.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.zimoscooterlibrary.ScooterUtil;

/**
 * Package layout (16 bytes, AES-128 encrypted on the wire):
 * |H1|H2|CMD|LEN|DATA[LEN]|zero padding up to 16 bytes|
 */
public abstract class ScooterBleCommand extends BleReadCommand {
    public static final int maxWriteDataSizePerPackage = 0x08;

    protected static final int packageLength = 16;
    protected static final int tokenLength = 4;

    protected static final byte defaultH1 = 'a';
    protected static final byte defaultH2 = 'b';
    protected static final int lenIndex = 3;
    protected static final int dataIndex = 4;

    /**
     * One key is shared by every command. setDeviceAes128Key replaces it for all instances, and
     * each encrypt or decrypt uses whatever is stored at that moment.
     */
    protected static byte[] scooterAes128Key = BaseUtil.toByteArray(new int[0]);

    public static void setDeviceAes128Key(byte[] scooterAes128Key)
    {
        ScooterBleCommand.scooterAes128Key = scooterAes128Key;
    }

    protected byte h1;
    protected byte h2;
    protected byte cmd;
    protected byte len;
    protected byte[] data;

    /**
     * Create command for decrypted data
     */
    public ScooterBleCommand(int h1,int h2,int cmd,byte[] data)
    {
        this.h1 = (byte) h1;
        this.h2 = (byte) h2;
        this.cmd = (byte) cmd;
        // The length is cast to a byte, and only the first 12 data bytes fit when a package is
        // built.
        this.len = (byte) data.length;
        this.data = data;
    }

    public ScooterBleCommand(byte[] encryptedData) throws DeviceException {
        byte[] decryptData = ScooterUtil.decrypt(scooterAes128Key,encryptedData);
        h1 = decryptData[0];
        h2 = decryptData[1];
        cmd = decryptData[2];
        len = decryptData[lenIndex];
        data = new byte[len];
        for (int i = 0; i < len;i++)
        {
            int index = i + dataIndex;
            // Positions past the end of the decrypted array become zero; with a 16-byte package
            // and len 14, data[12] and data[13] are 0.
            if ( index < decryptData.length)
            {
                data[i] = decryptData[index];
            }
            else
            {
                data[i] = 0;
            }

        }
    }

    public byte[] getDecryptedPackage()
    {
        byte[] decryptData = new byte[packageLength];
        decryptData[0] = h1;
        decryptData[1] = h2;
        decryptData[2] = cmd;
        decryptData[lenIndex] = len;
        for (int i = dataIndex; i < packageLength;i++)
        {
            // This local shadows the static dataIndex, hence the class-qualified name; i from 4 to
            // 15 maps to data positions 0 to 11.
            int dataIndex = i - ScooterBleCommand.dataIndex;
            if ( dataIndex < data.length)
            {
                decryptData[i] = data[dataIndex];
            }
            else
            {
                decryptData[i] = 0;
            }

        }
        return decryptData;
    }

    public byte[] getEncryptedPackage() throws DeviceException {
        byte[] decryptedPackage = getDecryptedPackage();
        return ScooterUtil.encrypt(scooterAes128Key,decryptedPackage);
    }

    public byte getH1() {
        return h1;
    }

    public byte getH2() {
        return h2;
    }

    /**
     * Masked to 0..255 so ids of 0x80 and above match the ScooterBleCommandId constants; a stored
     * 0xA0 returns 160, not -96.
     */
    public int getCmd() {
        return cmd & 0xff;
    }

    public byte getLen() {
        return len;
    }

    public byte[] getData() {
        return data;
    }
}
