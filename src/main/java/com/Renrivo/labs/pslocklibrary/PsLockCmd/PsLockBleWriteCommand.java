/*
 * Turns a device action into the bytes written to a lock characteristic. getWriteCommand finds the
 * characteristic for the command id in PsLockCmdConfig, then picks an encoder by id: key-plus-mode
 * strings for unlock, an AdminFieldCmd payload for admin fields, and empty data for any other
 * configured id. Every rejected action ends in a DeviceException that carries a ProgressErrorType,
 * so callers get a complete command or an error. isExpectedResponseAlreadySet compares a requested
 * unlock value with the lock state already known.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

public class PsLockBleWriteCommand extends PsLockBleCommand {

    public static final int RESULT_TYPE__OK = 0;
    public static final int RESULT_TYPE__RESPONSE_NOT_EXPECTED = 1;
    public static final int RESULT_TYPE__TRY_AGAIN = 2;

    /**
     * Mode values are appended as decimal text, not as raw bytes. Mode 1 becomes the character '1'
     * in the command string.
     */
    private static final byte UNLOCK_MODE_NORMAL = 1;
    private static final byte UNLOCK_MODE_UNLOCK_CONTINUOUSLY = 2;
    private static final byte UNLOCK_MODE_ENABLE_ADMIN_MODE = 3;

    /**
     * Lengths are counted in characters of the key string.
     */
    public static final int LENGTH_UNLOCK_KEY = 4;
    public static final int LENGTH_ADMIN_KEY = 6;

    /**
     * Allowed range for the opening-time field (action type 303). 255 is also the largest value
     * that fits the one-byte field encoding.
     */
    public static final int MIN_UNLOCK_DURATION = 1;
    public static final int MAX_UNLOCK_DURATION = 255;

    /**
     * Private, so instances come only from getWriteCommand.
     */
    private PsLockBleWriteCommand(ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        super(characteristicUuid, data);
    }

    /** Builds the write command for the given bleCmdId.
     *
     * UNLOCK:       actionType 300 (cmdValue 0: unlock, 1: lock, 2: unlock continuously) or 301 (enable admin mode)
     * ADMIN_FIELDS: actionTypes 302 - 305
     * other ids:    empty data
     */
    public static PsLockBleWriteCommand getWriteCommand(DeviceAction action, PsLockActionType psLockActionType, int psLockCmdId) throws DeviceException {
        // The lookup runs first, so an id with no table entry fails with ACTION_NOT_SUPPORTED
        // before any payload is built.
        PsLockCmdConfig cmdConfig = PsLockCmdConfig.get(psLockCmdId);
        if (cmdConfig == null) {
            throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "write command is not supported, bleCmdId: " + psLockCmdId);
        }

        byte[] data;
        switch (psLockCmdId) {
            case PsLockCmdId.UNLOCK:
                // Action type 300 chooses the unlock variant from the integer value. Type 301
                // carries an admin key instead.
                if (action.getType() == 300) {
                    Integer cmdValue = action.getValue();
                    if (cmdValue == null) {
                        throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "write command value is not supported, cmdValue: " + cmdValue);
                    }
                    // For values 1 and 2 the payload is still built, which validates the key. So a
                    // bad key throws INVALID_PARAMETER, and a good key then throws
                    // ACTION_NOT_SUPPORTED. Neither path returns a command.
                    if (cmdValue == 1) { //lock -> not supported yet
                        data = getUnlockCmd(action, UNLOCK_MODE_NORMAL);
                        throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "locking the lock is not supported yet, because unlock lock continuously is not supported yet too.");
                    } else if (cmdValue == 0) { //unlock
                        data = getUnlockCmd(action, UNLOCK_MODE_NORMAL);
                    } else if (cmdValue == 2) { //unlock continuously
                        data = getUnlockCmd(action, UNLOCK_MODE_UNLOCK_CONTINUOUSLY);
                        throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "unlock lock continuously is not supported yet.");
                    } else {
                        throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "write command value is not supported, cmdValue: " + cmdValue);
                    }
                } else if (action.getType() == 301) {
                    data = getEnableAdminModeCmd(action);
                } else {
                    throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid actionType for unlock cmd, actionType: " + action.getType());
                }
                break;

            case PsLockCmdId.ADMIN_FIELDS:
                data = getAdminFieldCmd(action, psLockActionType);
                break;

            default:
                // Configured ids such as DATE or WHITELIST reach here and get a zero-length
                // payload.
                data = new byte[]{};
                break;
        }
        // The characteristic always comes from the table entry, whatever payload was built.
        return new PsLockBleWriteCommand(cmdConfig.getCharacteristicParcelUuid(), data);
    }


    /** Creation of unlockCmd
     *
     * unlockKey (4 chars), followed by "00" and the unlockMode as decimal digit
     * (1 unlock, 2 unlock continuously)
     */
    public static byte[] getUnlockCmd(DeviceAction action, byte unlockMode) throws DeviceException {
        // The unlock key travels in the action's string value, not its integer value.
        String unlockKeyValue = action.getStringValue();
        if (unlockKeyValue == null || unlockKeyValue.isEmpty()) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "stringValue (unlockKey) is missing for unlockCommand");
        }
        if (unlockKeyValue.length() != LENGTH_UNLOCK_KEY) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "stringValue (unlockKey) must be " + LENGTH_UNLOCK_KEY + " bytes, (keyLength: " + unlockKeyValue.length() + ")");
        }

        // The byte is concatenated as decimal text. Key "1234" with mode 1 gives "1234001", which
        // is 7 bytes for ASCII keys.
        String cmdString = unlockKeyValue + "00" + unlockMode;
        return cmdString.getBytes();
    }

    /** Creation of enableAdminModeCmd
     *
     * adminKey (6 chars), followed by the modeType "3".
     */
    public static byte[] getEnableAdminModeCmd(DeviceAction action) throws DeviceException {
        String adminKeyValue = action.getStringValue();
        if (adminKeyValue == null || adminKeyValue.isEmpty()) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "stringValue (adminKey) is missing for enableAdminMode");
        }
        if (adminKeyValue.length() != LENGTH_ADMIN_KEY) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "stringValue (adminKey) must be " + LENGTH_ADMIN_KEY + " bytes, (adminKeyLength: " + adminKeyValue.length() + ")");
        }

        // Admin key "123456" plus mode 3 gives "1234563".
        String cmdString = adminKeyValue + UNLOCK_MODE_ENABLE_ADMIN_MODE;
        return cmdString.getBytes();
    }

    public static byte[] getAdminFieldCmd(DeviceAction action, PsLockActionType psLockActionType) throws DeviceException {
        byte adminFieldType;
        // Maps action types to field ids: 302 lock name, 303 opening time, 304 access key, 305
        // admin key. Any other type is rejected before the read/write check runs.
        switch (action.getType()) {
            case 302:
                adminFieldType = AdminFieldCmd.ID_LOCK_NAME;
                break;
            case 303:
                adminFieldType = AdminFieldCmd.ID_OPENING_TIME_SECONDS;
                break;
            case 304:
                adminFieldType = AdminFieldCmd.ID_ACCESS_KEY;
                break;
            case 305:
                adminFieldType = AdminFieldCmd.ID_ADMIN_KEY;
                break;
            default:
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "adminFieldType for psLockActionType " + action.getType() + " is not supported.");
        }

        // Only writes are encoded. A read action is rejected here, after the type mapping has
        // already succeeded.
        boolean forWrite = !psLockActionType.isReadAction(action);
        if (!forWrite) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "adminField read command is not supported.");
        }

        String adminFieldValue;
        // String-valued actions pass their text straight through. A null or empty string is
        // rejected by the AdminFieldCmd constructor.
        if (psLockActionType.mustUseStringValue()) {
            adminFieldValue = action.getStringValue();
        } else {
            if ( action.getValue() == null ) {
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no value provided for actionType: " + action.getType());
            } else {
                int intValue = action.getValue();
                // Opening time needs at least 1 second. Other integer fields also accept 0.
                if (action.getType() == 303) {
                    if (intValue < MIN_UNLOCK_DURATION || intValue > MAX_UNLOCK_DURATION) {
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid unlock duration (" + intValue + "), duration must be between 1 and 255 seconds.");
                    }
                }
                if (intValue < 0 || intValue > 255) {
                    throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "adminFieldValue must be fit into one byte (value: " + intValue + ".");
                }
                // The number becomes one character whose code equals the value, so 10 seconds
                // becomes the character with code 10. Value 0 still gives a non-empty string and
                // passes the constructor's empty check.
                adminFieldValue = "" + (char) ((int) action.getValue());
            }
        }

        // forWrite is always true at this point, so the length checks in AdminFieldCmd apply.
        AdminFieldCmd adminFieldCmd = new AdminFieldCmd(adminFieldType, forWrite, adminFieldValue);
        return adminFieldCmd.getByteCmd();
    }

    /**
     * Only unlock commands can match. It returns true when the requested value equals the known
     * lock state byte, for example value 0 with state 0. A null value or null state gives false.
     * For unlock ids psLockData must be non-null.
     */
    public static boolean isExpectedResponseAlreadySet(DeviceAction action, int bleCmdId, PsLockData psLockData) throws DeviceException {
        if (bleCmdId == PsLockCmdId.UNLOCK) {
            Integer value = action.getValue();
            Byte lockState = psLockData.getLockState();
            // The Integer is unboxed, so this compares numbers, not object identity.
            if (value != null && lockState != null && value == (int) lockState) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
