/*
 * Builds write commands for an iBeacon over BLE. getWriteCommand looks up the command's
 * configuration by id and rejects ids that have none or are not writable. It then routes the
 * DeviceAction to one encoder, which validates the integer or string value and turns it into a
 * payload byte array. The payload and the configuration's characteristic UUID go to the base
 * command constructor. Invalid values raise a DeviceException with INVALID_PARAMETER, while an
 * unsupported id raises ACTION_NOT_SUPPORTED before any value is read.
 */
package com.renrivo.labs.ibeacon.IBeaconCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconBleWriteCommand extends IBeaconBleCommand {

    /**
     * Private, so instances come only from getWriteCommand after the id and the value have been
     * checked.
     */
    private IBeaconBleWriteCommand(ParcelUuid characteristicUuid, byte[] data)
            throws DeviceException {
        super(characteristicUuid, data);
    }

    /**
     * Each encoder reads only the value it needs, so the caller must fill getValue for numeric ids
     * and getStringValue for the password and UUID ids.
     */
    public static IBeaconBleWriteCommand getWriteCommand(DeviceAction action, int cmdId)
            throws DeviceException {
        IBeaconCmdConfig config = IBeaconCmdConfig.get(cmdId);
        // Checked first so an unknown id fails even when the action carries no value.
        if (config == null || !config.isWritable()) {
            throw new DeviceException(
                    ProgressErrorType.ACTION_NOT_SUPPORTED,
                    "write command is not supported, bleCmdId: " + cmdId
            );
        }

        byte[] data;
        switch (cmdId) {
            case IBeaconCmdId.TX_POWER:
                data = getSetTxPowerCmd(action);
                break;
            case IBeaconCmdId.USE_PASSWORD:
                data = getUsePasswordCmd(action);
                break;
            case IBeaconCmdId.MAJOR_ID:
                data = getSetMajorIdCmd(action);
                break;
            case IBeaconCmdId.MINOR_ID:
                data = getSetMinorIdCmd(action);
                break;
            case IBeaconCmdId.UUID:
                data = getSetProximityUUIDCmd(action);
                break;
            case IBeaconCmdId.LED_SWITCH:
                data = getSetLedSwitchCmd(action);
                break;
            case IBeaconCmdId.ADVERTISING_INTERVAL:
                data = getSetAdvertisingIntervalCmd(action);
                break;
            // A writable id without an encoder here is still accepted and sends an empty payload.
            default:
                data = new byte[0];
        }

        return new IBeaconBleWriteCommand(
                config.getCharacteristic(),
                data
        );
    }

    /**
     * Builds the password payload; the password must have exactly 6 characters.
     */
    private static byte[] getUsePasswordCmd(DeviceAction action)
            throws DeviceException {
        String data = action.getStringValue();
        if (data == null || data.length() != 6) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                    "use password failed, invalid strValue: " + action.getStringValue()
            );
        }

        // Encoded with the platform default charset; six ASCII characters give six bytes.
        return data.getBytes();
    }


    private static byte[] getSetMajorIdCmd(DeviceAction action)
            throws DeviceException {
        // Major is accepted from 0 to 0xFFFF inclusive: 65535 passes, while 65536 or -1 is
        // rejected before BaseUtil.splitShort sees it.
        Integer majorIdInt = action.getValue();
        if (majorIdInt == null || majorIdInt < 0 || majorIdInt > 0xFFFF) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "getSetMajorIdCmd failed, invalid value: " + action.getValue()
            );
        }

        return BaseUtil.splitShort(majorIdInt);
    }

    private static byte[] getSetProximityUUIDCmd(DeviceAction action)
            throws DeviceException {
        String uuidStr = action.getStringValue();

        // Null and empty strings are rejected here, so UUID.fromString only sees non-empty input.
        if (uuidStr == null || uuidStr.length() <= 0) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "getSetProximityUUIDCmd failed, invalid strValue: " + action.getStringValue()
            );
        }

        try {
            UUID uuid = UUID.fromString(uuidStr);
            return getBytesFromUUID(uuid);
        } catch (Exception e) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "getSetProximityUUIDCmd failed, failed to parse string to UUID: " + action.getStringValue()
            );
        }
    }

    private static byte[] getSetMinorIdCmd(DeviceAction action)
            throws DeviceException {
        // Uses the same 0 to 0xFFFF range as the major id.
        Integer minorIdInt = action.getValue();
        if (minorIdInt == null || minorIdInt < 0 || minorIdInt > 0xFFFF) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "getSetMinorIdCmd failed, invalid value: " + action.getValue()
            );
        }

        return BaseUtil.splitShort(minorIdInt);
    }

    private static byte[] getSetTxPowerCmd(DeviceAction action)
            throws DeviceException {
        Integer txPowerInt = action.getValue();
        // Only levels 0 to 3 are sent, as one byte; for example, 2 becomes {0x02}.
        if (txPowerInt == null || txPowerInt < 0 || txPowerInt > 3) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid value for txPower provided"
            );
        }

        return new byte[]{txPowerInt.byteValue()};
    }

    private static byte[] getSetLedSwitchCmd(DeviceAction action)
            throws DeviceException {
        Integer ledSwitchInt = action.getValue();
        // Only 0 or 1 is accepted, sent as a single byte.
        if (ledSwitchInt == null || ledSwitchInt < 0 || ledSwitchInt > 1) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid value for ledSwitch provided"
            );
        }

        return new byte[]{ledSwitchInt.byteValue()};
    }

    private static byte[] getSetAdvertisingIntervalCmd(DeviceAction action)
            throws DeviceException {
        Integer intervalInt = action.getValue();
        // Limited to 0 to 0xFFFF, the same range the major and minor ids pass to
        // BaseUtil.splitShort.
        if (intervalInt == null || intervalInt < 0 || intervalInt > 0xFFFF) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "getSetAdvertisingIntervalCmd failed, invalid value: " + action.getValue()
            );
        }

        return BaseUtil.splitShort(intervalInt);
    }

    /**
     * ByteBuffer defaults to big-endian, so the 16 bytes hold the most significant 64 bits and
     * then the least significant, in the order of the UUID's hex digits;
     * "00000000-0000-0000-0000-000000000001" ends in byte 0x01.
     */
    private static byte[] getBytesFromUUID(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
}
