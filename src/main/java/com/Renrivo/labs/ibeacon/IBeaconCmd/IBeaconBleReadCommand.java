/*
 * Builds read commands: the command id is looked up in IBeaconCmdConfig, and the resulting command
 * carries that entry's characteristic with an empty payload.
 */
package com.renrivo.labs.ibeacon.IBeaconCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IBeaconBleReadCommand extends IBeaconBleCommand {
    private static final String TAG = BaseUtil.createTag(IBeaconBleReadCommand.class);

    public IBeaconBleReadCommand(ParcelUuid characteristic, byte[] data)
            throws DeviceException {
        super(characteristic, data);
    }

    public static IBeaconBleReadCommand getReadCommand(int bleCmdId)
            throws DeviceException {
        IBeaconCmdConfig config = IBeaconCmdConfig.get(bleCmdId);

        // Unknown ids and ids that are not readable, such as USE_PASSWORD (9), fail with
        // ACTION_NOT_SUPPORTED before any command is created.
        if (config == null || !config.isReadable()) {
            throw new DeviceException(
                    ProgressErrorType.ACTION_NOT_SUPPORTED,
                    "read command is not supported, bleCmdId: " + bleCmdId
            );
        }

        // A read sends no payload, so only the characteristic identifies what is read.
        byte[] data = new byte[0];

        return new IBeaconBleReadCommand(
                config.getCharacteristic(),
                data
        );
    }
}
