/*
 * Turns a device action into the bytes written to the lock over BLE. getWriteCommand switches on
 * the numeric action type. It pulls the key and password from the device command through
 * ViansLockUtil, plus a new password, card index or card name for some types, and asks
 * ViansLockCmdDefinition for the matching byte array. Types with no write step return null, while
 * an unknown type or a null or empty byte array raises ACTION_NOT_SUPPORTED. Every command built
 * here targets the same write characteristic.
 */
package com.renrivo.labs.vianslock.ViansLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType;
import com.renrivo.labs.vianslock.ViansLockUtil;

public class ViansLockBleWriteCommand extends ViansLockBleCommand {
    // set state command values
    public static final byte SET_STATE_VALUE_ON = 0x01;
    public static final byte SET_STATE_VALUE_OFF = 0x00;

    /**
     * Private, so instances only come out of getWriteCommand after its data check has passed.
     */
    private ViansLockBleWriteCommand(ParcelUuid characteristicUuid, byte[] value) {
        super(characteristicUuid, value);
    }

    /**
     * A null return means there is nothing to write for this action. Otherwise it returns a
     * non-empty command or throws a DeviceException, which may be ACTION_NOT_SUPPORTED from here
     * or INVALID_PARAMETER raised by the card helpers.
     */
    public static ViansLockBleWriteCommand getWriteCommand(DeviceCommand deviceCommand, DeviceAction action,
                                                           ViansLockActionType actionType, DeviceCommandBundle bundle) throws DeviceException {
        byte[] data;

        // Only case 100 consults this flag; every other case ignores it.
        boolean isReadAction = actionType.isReadAction(action);

        switch (action.getType()) {
            case 100:
                // Returns before any credentials are fetched, so a read-only 100 action never
                // touches the key or password.
                if (isReadAction) {
                    return null;
                }

                // key and password are declared here and reassigned by later cases, because the
                // whole switch body is one scope.
                String key = ViansLockUtil.getKey(deviceCommand);
                String password = ViansLockUtil.getPassword(deviceCommand);
                data = ViansLockCmdDefinition.getLockCommand(key, password, bundle);
                break;
            case 304:
                // Unlike the other cases, this one takes the new key value rather than the current
                // key, together with both the old and new password.
                key = ViansLockUtil.getNewKeyValue(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                String newPassword = ViansLockUtil.getNewPassword(deviceCommand);

                data = ViansLockCmdDefinition.getRequestKeyCommand(key, password, newPassword);

                break;
            case 305:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);
                newPassword = ViansLockUtil.getNewPassword(deviceCommand);

                data = ViansLockCmdDefinition.getUpdatePasswordCommand(key, password, newPassword);

                break;
            case 306:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                data = ViansLockCmdDefinition.getResetLockCommand(key, password);

                break;
            case 307:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                data = ViansLockCmdDefinition.getStartCardPairingCommand(key, password);

                break;
            case 300:
            case 301:
            case 302:
            case 303:
                // these actions have no write command
                return null;
            case 200:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                data = ViansLockCmdDefinition.getPairedCardListCommand(key, password);

                break;
            case 309:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);
                // Either value may be null or out of range; getUpdateCardNameCommand validates
                // them and throws INVALID_PARAMETER.
                Integer cardIndex = action.getValue();
                String cardName = action.getStringValue();

                data = ViansLockCmdDefinition.getUpdateCardNameCommand(key, password, cardIndex, cardName);
                break;
            case 310:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);
                // Same index source as case 309; a null or negative value is rejected in
                // getRemoveSingleCardCommand.
                cardIndex = action.getValue();

                data = ViansLockCmdDefinition.getRemoveSingleCardCommand(key, password, cardIndex);
                break;
            case 308:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                data = ViansLockCmdDefinition.getRemoveAllCardsCommand(key, password);
                break;
            case 201:
                key = ViansLockUtil.getKey(deviceCommand);
                password = ViansLockUtil.getPassword(deviceCommand);

                data = ViansLockCmdDefinition.getRequestOpenLockHistoryCommand(key, password);
                break;
            default:
                // An empty array, not null, so the check below rejects any unlisted type with
                // ACTION_NOT_SUPPORTED.
                data = new byte[0];
                break;
        }

        // Also catches builders that return null, for example getLockCommand when
        // ViansLockCommands yields no data, and reports them as unsupported.
        if (data == null || data.length <= 0) {
            throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "action is not supported.");
        }

        ParcelUuid characteristicUuid = ViansLockUtil.writeCharacteristicDevice;

        return new ViansLockBleWriteCommand(characteristicUuid, data);
    }
}
