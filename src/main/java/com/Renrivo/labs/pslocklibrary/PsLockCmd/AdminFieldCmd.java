/*
 * Builds the fixed 12-byte payload that reads or writes one admin field of the lock. Byte 0 is the
 * read/write flag, byte 1 is the field id, and bytes 2 to 11 hold the value's bytes, padded with
 * zeros. The constructor checks the input before it copies any value bytes, so an instance exists
 * only for accepted input. Read commands skip the value checks and leave the data bytes at zero.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

public class AdminFieldCmd {

    public static final byte TYPE_WRITE = 0;
    public static final byte TYPE_READ = 1;

    public static final byte ID_LOCK_NAME = 0;
    public static final byte ID_ACCESS_KEY = 1;
    public static final byte ID_ADMIN_KEY = 2;
    public static final byte ID_OPENING_TIME_SECONDS = 3;
    public static final byte ID_LOCK_MODE = 4;
    public static final byte ID_DOOR_OPEN_ALARM = 5;
    public static final byte ID_REACTION_TIME = 6;
    public static final byte ID_OPEN_AFTER_SECONDS = 7;
    public static final byte ID_SECTOR_0_UNTIL_15 = 8;
    public static final byte ID_BLOCK_0_UNTIL_2 = 9;
    public static final byte ID_A_KEY = 10;
    public static final byte ID_RFID_ENABLE_DISABLE = 11;
    public static final byte ID_BATTERY_ALARM_ENABLE_DISABLE = 13;
    public static final byte ID_EXTERNAL_INTERFACE_ENABLE_DISABLE = 14;
    public static final byte ID_DESFIRE_APPLICATION_ID = 15;
    public static final byte ID_DESFIRE_FILE_ID = 16;
    public static final byte ID_RFID_REACTIONTIME = 17;

    private final byte fieldType;
    private final String value;

    private final byte[] byteCmd;

    //a cmd has the read/write type byte, the field type byte, and 10 adminFieldData bytes, 12 bytes in total.
    private static final byte FIX_SIZE_ADMIN_FIELD_CMD = 12; // 1 read/write byte + 1 field type byte + 10 fieldData bytes
    /**
     * Derived as 12 minus the two header bytes, giving 10 value characters at most.
     */
    private static final int maxLengthFieldData = FIX_SIZE_ADMIN_FIELD_CMD - 2; //10

    /**
     * For a read the value may be null. It is stored as given, and only the two header bytes are
     * set.
     */
    public AdminFieldCmd(byte fieldType, boolean forWrite, String value) throws DeviceException {
        if (forWrite && (value == null || value.isEmpty())) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,"invalid adminField value");
        }

        // Unused data bytes stay zero. A 3-character name gives 2 header bytes, 3 value bytes and
        // 7 zero bytes.
        this.byteCmd = new byte[FIX_SIZE_ADMIN_FIELD_CMD];
        for (int i = 0; i < byteCmd.length; i++) {
            byteCmd[i] = 0; //default 0
        }

        this.fieldType = fieldType;
        this.value = value;

        byteCmd[0] = forWrite ? TYPE_WRITE : TYPE_READ;
        byteCmd[1] = fieldType;

        // Reads return here, so none of the length checks below apply to them.
        if (!forWrite) {
            return;
        }

        // The key fields need an exact length (access key 4, admin key 6) before the general
        // 10-character limit is checked.
        if (fieldType == ID_ACCESS_KEY && value.length() != 4) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid accessKey length: " + value.length());
        }

        if (fieldType == ID_ADMIN_KEY && value.length() != 6) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid adminKey length: " + value.length());
        }

        // This limit counts characters, not encoded bytes.
        if (value.length() > maxLengthFieldData) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "value of adminFieldData is too long (" + value.length() + " bytes.");
        }

        // getBytes() uses the platform default charset. The break below keeps the copy inside the
        // 12-byte array even if the encoding yields more bytes than characters.
        byte[] valInBytes = value.getBytes();
        for (int i = 0; i < valInBytes.length; i++) {
            int cmdIndex = 2 + i;
            if (cmdIndex >= byteCmd.length) {
                break;
            }
            byteCmd[cmdIndex] = valInBytes[i];
        }
    }

    public byte getFieldType() {
        return fieldType;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the internal array itself, not a copy, so changing it changes this command's
     * payload.
     */
    public byte[] getByteCmd() {
        return byteCmd;
    }
}
