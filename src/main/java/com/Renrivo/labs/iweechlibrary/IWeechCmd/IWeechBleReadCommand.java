/*
 * Builds read commands for a command id. The id is looked up in IWeechCmdConfig and must be
 * readable; the command then takes the id's protocol-version-0 characteristic and an empty
 * payload. After a lock or light write, getWriteCheckOkCommand supplies the matching status read,
 * which can confirm the change.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IWeechBleReadCommand extends IWeechBleCommand {
    private static final String TAG = BaseUtil.createTag(IWeechBleReadCommand.class);


    public IWeechBleReadCommand(ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        super(characteristicUuid, data);
    }


    /**
     * Throws ACTION_NOT_SUPPORTED both for ids missing from the config table and for ids that
     * exist but are not readable, for example SET_LOCK or USER_ID.
     */
    public static IWeechBleReadCommand getReadCommand(
            int bleCmdId) throws DeviceException {
        final IWeechCmdConfig config = IWeechCmdConfig.get(bleCmdId);
        if (config != null && config.isReadable()) {
            byte[] data = new byte[]{};
            return new IWeechBleReadCommand(config.getCharacteristic(0), data);
        } else {
            throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED,
                    "read command is not supported, bleCmdId: " + bleCmdId);
        }
    }

    /**
     * Compares the UUID strings ignoring case, so an input written in upper-case hex still
     * matches.
     */
    public boolean isCharacterType(String bluetoothCharType) {
        return BaseUtil.equalsIgnoreCase(characteristicUuid.getUuid().toString(), bluetoothCharType);
    }

    /**
     * Returns null for every id except SET_LOCK and SET_LIGHT, so a null result means there is no
     * check read for that write.
     */
    public static IWeechBleReadCommand getWriteCheckOkCommand(
            int cmdId) throws DeviceException {
        IWeechBleReadCommand res;

        switch (cmdId) {
            case IWeechCmdId.SET_LOCK:
                res = getReadCommand(IWeechCmdId.LOCK_STATUS);
                break;

            case IWeechCmdId.SET_LIGHT:
                res = getReadCommand(IWeechCmdId.LIGHT_STATUS);
                break;

            default:
                res = null;
        }


        return res;
    }
}
