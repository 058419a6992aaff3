/*
 * Builds command frames for the Omni bike lock and encrypts them before sending. Each frame starts
 * with the prefix AB DE, keeps a random-number slot at index 3 and puts the command type at index
 * 4. The encryption methods XOR every byte from index 5 on with a key stream, leaving indexes 0 to
 * 4 readable, and checkSum appends one sum byte. The key stream is either _orgKey itself or a
 * 256-byte map from getKeyMap, entered at the offset given by the random number. That random
 * number is static state that OmniData writes from each bike-lock reply.
 */
package com.renrivo.labs.omnilibrary.Util;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.Collections;

public class OmniBikeLockUtil {

    public static final byte CMD_TYPE__VERIFYING_KEY_COMMAND = 0x01;
    public static final byte CMD_TYPE__HEARTBEAT = 0x07;
    public static final byte CMD_TYPE__RESET_PASSWORD = 0x02;
    public static final byte CMD_TYPE__OPENING_INSTRUCTIONS = 0x05;
    /**
     * Opening instructions, hardware button and anti-theft all use type 0x05, so the button and
     * anti-theft frames differ only in their last byte.
     */
    public static final byte CMD_TYPE__SET_HARDWARE_BLE_BUTTON_ACTIVE = 0x05;

    public static final byte CMD_TYPE__SET_ANTITHEFT_MODE = 0x05;

    public static final byte fixPrefixByte0 = (byte) 0xAB;
    public static final byte fixPrefixByte1 = (byte) 0xDE;

    public static final ParcelUuid serviceUuidDevice_spiralLock = ParcelUuid.fromString("");
    public static final ParcelUuid writeCharacteristicDevice_spiralLock = ParcelUuid.fromString("");
    public static final ParcelUuid notifyCharacteristicDevice_spiralLock = ParcelUuid.fromString("");

    public static final ParcelUuid serviceUuidDevice_bikeLock = ParcelUuid.fromString("");
    public static final ParcelUuid writeCharacteristicDevice_bikeLock = ParcelUuid.fromString("");
    public static final ParcelUuid notifyCharacteristicDevice_bikeLock = ParcelUuid.fromString("");
    /**
     * Shared by every caller in the process: OmniData overwrites it from each bike-lock reply, and
     * resetRandomNumber sets it back to 0.
     */
    private static byte randomNumber = 0;

    public static byte getRandomNumber() {
        return randomNumber;
    }
    public static void resetRandomNumber() {randomNumber = 0;}

    public static void setRandomNumber(byte randomNumber) {
        OmniBikeLockUtil.randomNumber = randomNumber;
    }

    private static final byte randomNumIndex = 3;
    public static final byte pwLength = 4;
    private static final byte[] _orgKey = new byte[]{};
    private static final byte[] defaultPw = new byte[]{0x01, 0x02, 0x03, 0x04};
    private static final String defaultPwStr = "1234";

    /**
     * Filters on the bike-lock service with the notify characteristic to enable; spiralLockFilter
     * below is built the same way from the spiral lock's UUIDs.
     */
    public final static BleScanFilter bikeLockFilter = new BleScanFilter.Builder()
            .setServiceUuid(serviceUuidDevice_bikeLock)
            .setServiceUuidInAdvertisementIncluded(false)
            .setEnableNotifyCharacteristicUuidList(Collections.singletonList(notifyCharacteristicDevice_bikeLock))
            .build();

    public final static BleScanFilter spiralLockFilter = new BleScanFilter.Builder()
            .setServiceUuid(serviceUuidDevice_spiralLock)
            .setServiceUuidInAdvertisementIncluded(false)
            .setEnableNotifyCharacteristicUuidList(Collections.singletonList(notifyCharacteristicDevice_spiralLock))
            .build();



    /**
     * Writes randNum into command[3] in place, then XORs each byte from index 5 with consecutive
     * _orgKey bytes starting at _orgKey[0], without wrapping, before appending the checksum.
     */
    public static byte[] encryptionWithOrgkey(byte[] command, byte randomNum) {
        int binIndex = 0;
        command[randomNumIndex] = randomNum;
        byte[] abAfterEncryption = new byte[command.length];

        for (int i = 0; i < command.length; i++) {
            if (i >=(randomNumIndex+2)) {

                abAfterEncryption[i] = (byte) ((command[i]) ^ (_orgKey[binIndex]) & 0xFF);
                binIndex++;
            } else {
                abAfterEncryption[i] = command[i];
            }
        }
        return checkSum(abAfterEncryption);
    }

    /**
     * Starts in keyMap at the unsigned random number already in command[3] and wraps to 0 at the
     * end. For example, random 0xFE with a 256-byte map uses entries 254 and 255 for bytes 5 and 6
     * and entry 0 for byte 7. The input array is left unchanged.
     */
    public static byte[] encryption(byte[] command, byte[] keyMap) {
        byte[] abAfterEncryption;
        int binIndex;
        binIndex = BaseUtil.getUByte(command[randomNumIndex]);
        abAfterEncryption = new byte[command.length];


        for (int i = 0; i < command.length; i++) {
            if (i >= (randomNumIndex+2)) {
                if (binIndex >= keyMap.length) {
                    binIndex = 0;
                }
                abAfterEncryption[i] = (byte) ((command[i]) ^ (keyMap[binIndex]) & 0xFF);
                binIndex++;
            } else {
                abAfterEncryption[i] = command[i];
            }
        }
        return checkSum(abAfterEncryption);
    }

    /**
     * Appends the low 8 bits of the sum of bytes from index 3 on. Signed and unsigned sums share
     * that low byte: 0x10 plus 0xF0 gives 0x00.
     */
    public static byte[] checkSum(byte[] abbfore) {
        int checkSum = 0;
        byte[] abAfterEncryption = new byte[abbfore.length + 1];

        for (int i = 0; i < abbfore.length; i++) {
            abAfterEncryption[i] = abbfore[i];
            if (i >= (randomNumIndex)) {
                checkSum = checkSum + abbfore[i];
            }
        }
        abAfterEncryption[abbfore.length] = (byte) (checkSum & 0xFF);
        return abAfterEncryption;
    }

    /**
     * Fills 4 * pw.length * _orgKey.length entries in round, password, key order, each (round + 48
     * + password byte) XOR key byte; any remaining entries stay 0.
     */
    public static byte[] getKeyMap(byte[] pw, byte[] _orgKey) {
        byte[] keyMap = new byte[256];
        int kmIndex = 0;

        for (int i = 0; i < 4; i++) {
            for (int pI = 0; pI < pw.length; pI++) {
                for (int oI = 0; oI < _orgKey.length; oI++) {

                    keyMap[kmIndex] = (byte) ((i + 48 + pw[pI]) ^ _orgKey[oI]);
                    kmIndex++;
                }

            }

        }
        return keyMap;
    }


    /**
     * Overwrites originalCommand[3] with randomNumber before delegating, so the key-map offset
     * used by encryption(byte[], byte[]) equals that random number.
     */
    public static byte[] encryption(byte[] originalCommand, byte randomNumber, String authPwStr) {
        byte[] authPw = replaceWithDefaultPwIfNecessary(authPwStr);//if used authPwStr equals default pw "1234" it will be converted to byte-values
        originalCommand[randomNumIndex] = randomNumber;
        return encryption(originalCommand, getKeyMap(authPw, _orgKey));
    }

    /**
     * Checks the length in characters, then builds a nine-byte frame with index 3 left at 0 for
     * the random number and the password bytes at 5 to 8.
     */
    public static byte[] getVerifyingKeyCommand(String authPwStr) throws DeviceException {

        if (authPwStr == null || authPwStr.length() != pwLength) {
            throw new DeviceException(ProgressErrorType.INVALID_AUTH_PW_LENGTH, "pw length is " + (authPwStr != null ? authPwStr.length() : "null") + " must be " + pwLength);
        }
        //pw 1234 must be 0x01 0x02 0x03 0x04

        byte[] authPw = replaceWithDefaultPwIfNecessary(authPwStr);

        return new byte[]{fixPrefixByte0, fixPrefixByte1, (byte) 0x07, 0x00, CMD_TYPE__VERIFYING_KEY_COMMAND, authPw[0], authPw[1], authPw[2], authPw[3]};
    }

    public static byte[] getUnlockCommand() throws DeviceException {
        return new byte[]{};
    }

    public static byte[] getSetHardwareBleButtonActiveCommand(boolean active)throws DeviceException {
        return new byte[]{fixPrefixByte0, fixPrefixByte1, (byte) 0x04, 0x00, CMD_TYPE__SET_HARDWARE_BLE_BUTTON_ACTIVE, active ? BaseUtil.setBit(4) : BaseUtil.setBit(5)};
    }

    public static byte[] getSetAntiTheftModeCmd(boolean auto) throws DeviceException{
        return new byte[]{fixPrefixByte0, fixPrefixByte1, (byte) 0x04, 0x00, CMD_TYPE__SET_ANTITHEFT_MODE, auto ? BaseUtil.setBit(3): BaseUtil.setBit(2)};
    }


    public static byte[] getHeartbeatCommand() {
        return new byte[]{};
    }

    /**
     * Same layout and length check as getVerifyingKeyCommand, with command type 0x02.
     */
    public static byte[] getResetPasswordCommand(String authPwStr) throws DeviceException {
        if (!(authPwStr != null && authPwStr.length() == 4)) {
            throw new DeviceException(ProgressErrorType.INVALID_AUTH_PW_LENGTH, "pw length is " + (authPwStr != null ? authPwStr.length() : "null") + ", must be " + pwLength);
        }
        //pw 1234 must be 0x01 0x02 0x03 0x04

        byte[] authPw = replaceWithDefaultPwIfNecessary(authPwStr);

        return new byte[]{fixPrefixByte0, fixPrefixByte1, (byte) 0x07, 0x00, CMD_TYPE__RESET_PASSWORD, authPw[0], authPw[1], authPw[2], authPw[3]};
    }

    /**
     * "1234" maps to the bytes 1, 2, 3, 4; any other string uses its platform-charset bytes, so
     * "5678" gives 0x35 to 0x38, and a non-ASCII character can yield more than four bytes.
     */
    private static byte[] replaceWithDefaultPwIfNecessary(String authPwStr) {
        byte[] authPw;
        if (authPwStr.equals(defaultPwStr)) {
            authPw = defaultPw;
        } else {
            authPw = authPwStr.getBytes();
        }
        return authPw;
    }
}
