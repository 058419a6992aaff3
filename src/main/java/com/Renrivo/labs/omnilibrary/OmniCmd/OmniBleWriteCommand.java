/*
 * Builds outgoing lock commands: the static factories pick the plaintext frame for an action and
 * lock type from the bike lock or cabinet helpers, and the private constructor encrypts it for
 * that lock type. The plain frame stays available through getDecryptedData and the encrypted bytes
 * through getEncryptedData. getWriteCommand returns null for actions or lock types it does not
 * build, so callers must check its result.
 */
package com.renrivo.labs.omnilibrary.OmniCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniActionType;
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniLockType;
import com.renrivo.labs.omnilibrary.Util.OmniBikeLockUtil;
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil;

public class OmniBleWriteCommand extends OmniBleCommand {
    private static final String TAG = BaseUtil.createTag(OmniBleWriteCommand.class);

    /**
     * Shadows the superclass field, which stays null here because the constructor passes
     * isEncrypted false; the getEncryptedData override returns this field.
     */
    protected final byte[] encryptedData;

    /**
     * Creates a new OmniBleWriteCommand to write (not encrypted) data.
     * @param lockType type of lock
     * @param data just send plain data
     * @param password password used for the bike lock key map
     * @param useOrgKey encrypt bike lock data with the original key
     * @throws DeviceException on unknown lock type
     */
    private OmniBleWriteCommand(byte lockType, byte[] data, String password, boolean useOrgKey) throws DeviceException {
        // The plain array is kept by reference as the decrypted data, so the cabinet bytes written
        // into it below also show up in getDecryptedData.
        super(false, null, data);

        if (lockType == OmniLockType.BikeLock) {
            if (useOrgKey) {
                LogUtil.d(TAG, "useOrgKeyForEncryption...");
                encryptedData = OmniBikeLockUtil.encryptionWithOrgkey(
                        data,
                        OmniBikeLockUtil.getRandomNumber()
                );
            } else {
                LogUtil.d(TAG, "use keyMap for encryption...");
                encryptedData = OmniBikeLockUtil.encryption(
                        data,
                        OmniBikeLockUtil.getRandomNumber(),
                        password
                );
            }

        } else if (lockType == OmniLockType.Cabinet) {
            // Byte 3 gets a random value from 1 to 253: Math.random is below 1, so 1 + x * 253
            // stays under 254 and the cast truncates. Byte 4 gets the helper's key, so the frame
            // must hold at least five bytes.
            data[3] = (byte) (1 + (Math.random() * 253));
            data[4] = OmniCabinetUtil.getComKey();
            this.encryptedData = OmniCabinetUtil.encryption(data);
        } else {
            throw new DeviceException(ProgressErrorType.INVALID_LOCK_TYPE);
        }
    }

    @Override
    public byte[] getEncryptedData() { return encryptedData; }


    public static OmniBleWriteCommand getVerifyingKeyCommand(String password, byte lockType, boolean useOrgKey) throws DeviceException {
        // The raw bytes are used only for cabinets, after the eight-character length check; bike
        // locks build their frame from the password string instead.
        byte[] data = password.getBytes();
        if (lockType == OmniLockType.BikeLock) {
            data = OmniBikeLockUtil.getVerifyingKeyCommand(password);
        } else if (lockType == OmniLockType.Cabinet) {
            if (password.length() != 8) {
                throw new DeviceException(
                        ProgressErrorType.INVALID_AUTH_PW_LENGTH,
                        "pw length is " + password.length() + "(must be 8)"
                );
            }
            data = OmniCabinetUtil.getVerifyingKeyCommand(data);
        }
        else {
            throw new DeviceException(ProgressErrorType.INVALID_LOCK_TYPE);
        }

        return new OmniBleWriteCommand(lockType, data, password, useOrgKey);
    }

    public static OmniBleWriteCommand getWriteCommand(Byte lockType, DeviceAction action, String password, int stepNr) throws DeviceException {
        byte[] data = null;

        // This check must come before the switch, because the comparisons below unbox lockType and
        // would throw on null.
        if (lockType == null) {
            return null;
        }

        switch (action.getType()) {
            case OmniActionType.GET_STATUS:
                // Any lock type other than Cabinet takes the bike lock branch here; the
                // constructor then rejects an unknown type.
                data = lockType == OmniLockType.Cabinet
                        ? OmniCabinetUtil.getStatusCommand()
                        : OmniBikeLockUtil.getHeartbeatCommand();

                break;

            case OmniActionType.LOCK:
                // Only value 0 is accepted and leads to the unlock frame; any other value throws.
                if (action.getValue() != 0) {
                    throw new DeviceException(
                            ProgressErrorType.INVALID_PARAMETER,
                            "invalid actionValue for unlock cmd, actionValue: " + action.getValue()
                    );
                }
                data = lockType == OmniLockType.Cabinet
                        ? OmniCabinetUtil.getUnlockCommand()
                        : OmniBikeLockUtil.getUnlockCommand();

                break;
            case OmniActionType.CHANGE_AUTH_PW:
                // The cabinet frame carries the new password from the action's string value, while
                // the bike lock frame is built from the password argument.
                data = lockType == OmniLockType.Cabinet
                        ? OmniCabinetUtil.getChangePwCommand(action.getStringValue())
                        : OmniBikeLockUtil.getResetPasswordCommand(password);
                break;
            case OmniActionType.SET_BLE_HARDWARE_BTN_ACTIVE:
                if (lockType != OmniLockType.BikeLock) {
                    return null;
                }
                // A value of 1 enables the setting; every other value, including negative read
                // values, passes false.
                data = OmniBikeLockUtil.getSetHardwareBleButtonActiveCommand(action.getValue() == 1);
                break;
                
            case OmniActionType.SET_ANTITHEFT_MODE:
                if (lockType != OmniLockType.BikeLock) {
                    return null;
                }
                data = OmniBikeLockUtil.getSetAntiTheftModeCmd(action.getValue() == 1);
                break;

            case OmniActionType.SET_AUTO_UNLOCK_LOW_BATTERY:
                // The low-battery unlock setting exists only for cabinets, the reverse of the two
                // bike lock settings above.
                if (lockType != OmniLockType.Cabinet) {
                    return null;
                }
                data = OmniCabinetUtil.getSetLowBatteryUnlockCommand(action.getValue() == 1);
                break;

            default:
                return null;
        }

        // Commands built here never use the original bike lock key; only getVerifyingKeyCommand
        // passes that choice through.
        return new OmniBleWriteCommand(lockType, data, password, false);
    }
}
