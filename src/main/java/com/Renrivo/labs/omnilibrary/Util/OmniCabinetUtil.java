/*
 * Builds and encrypts command frames for the Omni cabinet lock. Frames start with A3 A4, hold a
 * random number at index 3 and put the command type at index 5. encryption XORs the bytes from
 * index 4 on with that random number, replaces it by itself plus 50 and appends a table-driven
 * 8-bit check byte over the rest. comKey is process-wide static state that OmniData sets from the
 * key-check reply.
 */
package com.renrivo.labs.omnilibrary.Util;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.Collections;

public class OmniCabinetUtil {
    public static final byte fixPrefixByte0 = (byte) 0xA3;
    public static final byte fixPrefixByte1 = (byte) 0xA4;
    private static final char[] omniCabinetCrc8Table = new char[]{};
    public static final byte randomNumIndex_cabinet = 3;
    public static final byte keyIndex_cabinet = 4;
    public static final int pwLength = 8;

    // the first commit holds none of the lock's UUIDs: these are random (version 4) UUIDs of this build
    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("823178f1-5087-44ae-b7d8-feea2fb23293");
    public static final ParcelUuid writeCharacteristicDevice = ParcelUuid.fromString("2d7181e9-d9bb-4bb8-94a6-dadabb283465");
    public static final ParcelUuid notifyCharacteristicDevice = ParcelUuid.fromString("05e8f6b5-e3e8-46dc-99de-844c3d41a36d");

    /**
     * Shared by all callers: set from byte 1 of the key-check reply and cleared to 0 by
     * resetComKey.
     */
    private static byte comKey = 0;

    public static byte getComKey() {
        return comKey;
    }

    public static void resetComKey() {comKey = 0;}

    public static void setComKey(byte comKey) {
        OmniCabinetUtil.comKey = comKey;
    }

    /**
     * The four bytes of "USER" fill the user-id field of the unlock frame.
     */
    private static final byte[] defaultUserId = new String("USER").getBytes();

    public final static BleScanFilter cabinetLockFilter = new BleScanFilter.Builder()
            .setServiceUuid(serviceUuidDevice)
            .setServiceUuidInAdvertisementIncluded(false)
            .setEnableNotifyCharacteristicUuidList(Collections.singletonList(notifyCharacteristicDevice))
            .build();

    /**
     * Each of the first iLength bytes is XORed into the running value, whose unsigned form indexes
     * the table to give the next value; the running value starts at 0.
     */
    public static byte calculateCabinetCrc(byte[] pData, int iLength) {
        byte byResult;
        int i;
        byResult = 0x00;
        for (i = 0; i < iLength; i++) {
            byResult = (byte) omniCabinetCrc8Table[BaseUtil.getUByte((byte) (byResult ^ pData[i]))];
        }
        return byResult;

    }

    /**
     * Returns a copy one byte longer and leaves the input unchanged. For example, random 0x10 is
     * sent as 0x42, and a command byte 0x05 at index 5 becomes 0x15. The addition wraps, so random
     * 0xF0 is sent as 0x22.
     */
    public static byte[] encryption(byte[] command) {
        byte[] abAfterEncryption = new byte[command.length + 1];
        for (int i = 0; i < command.length; i++) {
            abAfterEncryption[i] = command[i];
        }

        // the original random number is the xor key, the transmitted one is shifted by 50
        byte randomNumber = abAfterEncryption[randomNumIndex_cabinet];
        abAfterEncryption[randomNumIndex_cabinet] = (byte) (abAfterEncryption[randomNumIndex_cabinet] + 50);

        for (int i = keyIndex_cabinet; i < command.length; i++) {
            abAfterEncryption[i] = (byte) ((command[i]) ^ randomNumber);

        }
        // The check byte covers every byte before it, after the XOR and the random shift.
        abAfterEncryption[abAfterEncryption.length - 1] = calculateCabinetCrc(abAfterEncryption, abAfterEncryption.length - 1);
        return abAfterEncryption;
    }

    /**
     * Takes the eight password bytes as given; the 14-byte frame keeps index 3 at 0 for the random
     * number and index 4 at 0.
     */
    public static byte[] getVerifyingKeyCommand(byte[] authPwStr) throws DeviceException {
        if (authPwStr == null || authPwStr.length != pwLength) {
            throw new DeviceException(ProgressErrorType.INVALID_AUTH_PW_LENGTH, "pw length is " + (authPwStr != null ? authPwStr.length : "null") + " must be " + pwLength);
        }
        return new byte[]{fixPrefixByte0, fixPrefixByte1, 0x08, 0x00, 0x00, CMD_TYPE__VERIFYING_KEY_COMMAND, authPwStr[0], authPwStr[1], authPwStr[2], authPwStr[3], authPwStr[4], authPwStr[5], authPwStr[6], authPwStr[7]};
    }

    public static final byte CMD_TYPE__VERIFYING_KEY_COMMAND = 0x01;
    public static final byte CMD_TYPE__GET_STATUS = 0x31;
    public static final byte CMD_TYPE__CHANGE_KEY = 0x33;
    public static final byte CMD_TYPE__OPENING_INSTRUCTIONS = 0x05;
    public static final byte CMD_TYPE__SET_LOW_BATTERY_MODE = 0x35;
    public static final byte CMD_TYPE__ERROR = 0x10;

    /**
     * Builds a 16-byte frame: command type 0x05 at index 5, 0x01 at 6, the user id at 7 to 10 and
     * the current Unix time in seconds, big-endian, at 11 to 14. For example, 0x12345678 becomes
     * 12 34 56 78, and only the low 32 bits of the seconds are kept.
     */
    public static byte[] getUnlockCommand() {
        long ts = System.currentTimeMillis() / 1000;
        byte[] tsbytes = new byte[4];
        tsbytes[0] = (byte) (ts >> 24);
        tsbytes[1] = (byte) (ts >> 16);
        tsbytes[2] = (byte) (ts >> 8);
        tsbytes[3] = (byte) (ts);

        byte[] byteCommand = new byte[16];
        byteCommand[0] = fixPrefixByte0;
        byteCommand[1] = fixPrefixByte1;
        byteCommand[2] = 0x0A;
        byteCommand[3] = 0x00;
        byteCommand[4] = 0x00;
        byteCommand[5] = 0x05;//cmd type
        byteCommand[6] = 0x01;//type

        byteCommand[7] = defaultUserId[0];//user id
        byteCommand[8] = defaultUserId[1];//user id
        byteCommand[9] = defaultUserId[2];//user id
        byteCommand[10] = defaultUserId[3];//user id

        byteCommand[11] = tsbytes[0];
        byteCommand[12] = tsbytes[1];
        byteCommand[13] = tsbytes[2];
        byteCommand[14] = tsbytes[3];

        byteCommand[15] = 0x00;
        return byteCommand;
    }

    public static byte[] getStatusCommand() {
        return new byte[]{};
    }

    /**
     * Length is checked in characters, but the frame copies the first eight platform-charset
     * bytes, after command type 0x33 and a 0x01 at index 6.
     */
    public static byte[] getChangePwCommand(String authPwStr) throws DeviceException {
        if (authPwStr == null || authPwStr.length() != pwLength) {
            throw new DeviceException(ProgressErrorType.INVALID_AUTH_PW_LENGTH, "pw length is " + (authPwStr != null ? authPwStr.length() : "null") + ", must be " + pwLength);
        }
        byte[] authPwBytes = authPwStr.getBytes();
        return new byte[]{fixPrefixByte0, fixPrefixByte1, (byte) 0x09, 0x00, 0x00, CMD_TYPE__CHANGE_KEY, 0x01, authPwBytes[0], authPwBytes[1], authPwBytes[2], authPwBytes[3], authPwBytes[4], authPwBytes[5], authPwBytes[6], authPwBytes[7]};
    }

    public static byte[] getSetLowBatteryUnlockCommand(boolean activate) {
        return new byte[]{};
    }
}
