/*
 * Builds the byte commands sent to the scooter over BLE. Static factories choose a command byte
 * and payload and wrap them in the 0x61/0x62 frame, and getWriteCommand routes a DeviceAction to
 * the matching factory by its action type number. Every instance shares one static connection
 * token, which getDecryptedPackage copies into each package at the moment the package is produced,
 * so a token set after a command is created still reaches that command. The ride-set and interval
 * paths change the caller's RideSet or CommunicationInterval in place before building the command.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.AlarmMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.DriveMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.LightMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.ScooterActionType;

public class ScooterBleWriteCommand extends ScooterBleCommand {

    /**
     * These are the bounds for max speed; getRideSetCommand clamps the RideSet value into 8..30
     * and writes the clamped value back.
     */
    public static final int minSpeed = 8;
    public static final int maxSpeed = 30;

    private ScooterBleWriteCommand(int packHeader, int packEnd, int com) {
        super(packHeader, packEnd, com, new byte[0]);
    }

    private ScooterBleWriteCommand(int packHeader, int packEnd, int com, byte[] data) {
        super(packHeader, packEnd, com, data);
    }

    /**
     * Wraps any command in the 0x61/0x62 frame. Every factory except getAquireTokenCommand goes
     * through here.
     */
    private static ScooterBleWriteCommand getDefaultDeviceCommand(int command, byte[] data) {
        return new ScooterBleWriteCommand(0x61, 0x62, command, data);
    }

    /**
     * Uses the same frame with an empty payload; version info and read-only action types use it.
     */
    public static ScooterBleWriteCommand getDefaultDeviceReadCommand(int command) {
        return getDefaultDeviceCommand(command, new byte[]{});
    }

    @Override
    public byte[] getDecryptedPackage() {
        // The parent builds the whole package first and the token is written over it afterwards,
        // so the token sent is the one current at packaging time.
        byte[] fullPackage = super.getDecryptedPackage();

        // The connection token occupies bytes 12-15 of the package
        byte[] token = getConnectionToken();
        // A token shorter than four bytes is skipped, which leaves bytes 12-15 as the parent wrote
        // them. Only the first four bytes of a longer token are used.
        if(token.length >= 4) {
            fullPackage[12] = token[0];
            fullPackage[13] = token[1];
            fullPackage[14] = token[2];
            fullPackage[15] = token[3];
        }

        return fullPackage;
    }

    /**
     * Because the field is static, one token is shared by every command. The initializer calls
     * resetConnectionToken, which assigns this field itself and returns it.
     */
    private static byte[] connectionToken = resetConnectionToken();
    public static byte[] getConnectionToken() {
        return connectionToken;
    }

    /**
     * Stores the array reference without copying it, so later changes to the caller's array change
     * what is sent.
     */
    public static void setConnectionToken(byte[] connectionToken) {
        ScooterBleWriteCommand.connectionToken = connectionToken;
    }

    /**
     * Installs a new four-byte array of zeros and returns it.
     */
    public static byte[] resetConnectionToken() {
        setConnectionToken(new byte[]{0x00, 0x00, 0x00, 0x00});
        return connectionToken;
    }

    /**
     * Uses its own frame bytes 0x16/0x5A and command 0x01 with no payload, instead of the default
     * frame.
     */
    public static ScooterBleWriteCommand getAquireTokenCommand() {
        return new ScooterBleWriteCommand(0x16, 0x5A, 0x01);
    }

    /**
     * The int is cast to one byte, as in the lock and battery-lock commands, so only its low 8
     * bits are sent; for example, 257 is sent as 0x01.
     */
    public static ScooterBleWriteCommand getPowerCommand(int val) {
        return getDefaultDeviceCommand(0x31, new byte[]{(byte) val});
    }

    public static ScooterBleWriteCommand getLockCommand(int val) {
        return getDefaultDeviceCommand(0x34, new byte[]{(byte) val});
    }

    public static ScooterBleWriteCommand getBatteryLockCommand(int val) {
        return getDefaultDeviceCommand(0xC0, new byte[]{(byte) val});
    }

    public static ScooterBleWriteCommand getLightCommand(LightMode lightMode, int val) {
        int lightState, lightModeValue, enableLightModeConfig;

        switch (lightMode){
            case ON:
                lightState = 1;
                lightModeValue = 0;
                enableLightModeConfig = 1;
                break;
            case FLASH_MODE_1:
                lightState = 1;
                lightModeValue = 1;
                enableLightModeConfig = 1;
                break;
            case FLASH_MODE_2:
                lightState = 1;
                lightModeValue = 2;
                enableLightModeConfig = 1;
                break;
            case FLASH_MODE_3:
                lightState = 1;
                lightModeValue = 3;
                enableLightModeConfig = 1;
                break;
            case OFF:
            default:
                lightState = 0;
                lightModeValue = 0;
                enableLightModeConfig = 0;
        }

        // The command is sent without a payload
        return getDefaultDeviceCommand(0x32, new byte[]{});
    }

    public static ScooterBleWriteCommand getAlarmCommand(AlarmMode alarmMode, int val) {
        int alarmState, alarmModeValue, enableAlarmModeConfig;

        switch (alarmMode){
            case ON:
                alarmState = 1;
                alarmModeValue = 0;
                enableAlarmModeConfig = 1;
                break;
            case ALARM_MODE_1:
                alarmState = 1;
                alarmModeValue = 1;
                enableAlarmModeConfig = 1;
                break;
            case ALARM_MODE_2:
                alarmState = 1;
                alarmModeValue = 2;
                enableAlarmModeConfig = 1;
                break;
            case ALARM_MODE_3:
                alarmState = 1;
                alarmModeValue = 3;
                enableAlarmModeConfig = 1;
                break;
            case OFF:
            default:
                alarmState = 0;
                alarmModeValue = 0;
                enableAlarmModeConfig = 0;
        }

        // The command is sent without a payload
        return getDefaultDeviceCommand(0x33, new byte[]{});
    }

    public static ScooterBleWriteCommand getRideSetCommand(RideSet rideSet) {
        // SPORT maps to 2 and FIT to 1; ECO, or any other value including null, maps to 0.
        int driveMode        = rideSet.getDriveMode() == DriveMode.SPORT ? 2 :
                               rideSet.getDriveMode() == DriveMode.FIT   ? 1 : 0;
        // The bit is set when skate start is not required.
        int gearDisable      = rideSet.isSkateStartNecessary() ? 0 : 1;
        byte[] settings      = new byte[4];
        // Byte 0 layout: bits 4-5 hold the drive mode, bit 0 is gear disable, bit 1 is cruise, bit
        // 2 is three gears, and bit 3 is set when not moving forward. Example: SPORT with no skate
        // start gives 0x20 | 0x01 = 0x21, and turning cruise on makes it 0x23.
        settings[0]          = (byte)(((driveMode << 4) & 0x30) | (gearDisable & 0x01));
        if (rideSet.isCruiseEnabled()) {
            settings[0] |= 0x02;
        }
        if (rideSet.isThreeGearEnable()) {
            settings[0] |= 0x04;
        }
        if (!rideSet.isForward()) {
            settings[0] |= 0x08;
        }

        // The clamp writes back into the caller's RideSet, so its max speed stays changed after
        // this call; for example, 35 becomes 30 and 5 becomes 8.
        if(rideSet.getMaxSpeed() > maxSpeed) {
            rideSet.setMaxSpeed(maxSpeed);
        } else if(rideSet.getMaxSpeed() < minSpeed) {
            rideSet.setMaxSpeed(minSpeed);
        }

        // Bytes 1 and 2 are always zero, and byte 3 carries the clamped speed, which always fits
        // in one byte.
        settings[1]          = 0;
        settings[2]          = 0;
        settings[3]          = (byte) rideSet.getMaxSpeed();

        return getDefaultDeviceCommand(0x35, settings);
    }

    public static ScooterBleWriteCommand getVersionInfoCommand() {
        return getDefaultDeviceReadCommand(0x22);
    }

    public static ScooterBleWriteCommand getRebootCommand() {
        return getDefaultDeviceCommand(0x07, new byte[]{});
    }

    public static ScooterBleWriteCommand getRestoreFactorySettingsCommand() {
        return getDefaultDeviceCommand(0x06, new byte[]{});
    }

    public static ScooterBleWriteCommand getFactoryCommand(int command, String val) {
        // Null and empty strings both become an empty string, which gives an empty payload.
        if(val == null) {
            val = "";
        } else if(val.length() == 0) {
            val = "";
        }

        // The string is cut to its first 8 characters, and getBytes then encodes it with the
        // platform default charset.
        if(val.length() > 8) {
            val = val.substring(0, 8);
        }

        return getDefaultDeviceCommand(command, val.getBytes());
    }

    public static ScooterBleWriteCommand getCommunicationIntervalCommand(CommunicationInterval communicationInterval) {
        int pingTime            = communicationInterval.getPingTime();
        int lockStateInterval   = communicationInterval.getLockStateInterval();
        int unlockStateInterval = communicationInterval.getUnlockStateInterval();

        // The command is sent without a payload
        return getDefaultDeviceCommand(0x17, new byte[]{});
    }

    /**
     * Clears the inherited len and data in place while keeping the frame and command byte, so the
     * same object can be sent as a read.
     */
    public void transformToReadCommand() {
        len = 0;
        data = new byte[0];
    }

    public static ScooterBleWriteCommand getWriteCommand(DeviceAction action, ScooterActionType actionType, RideSet rideSet, CommunicationInterval interval, int opResult) throws DeviceException {
        // This is true when the action only reads a value. The ride-set and interval cases then
        // leave the stored settings unchanged and simply rebuild the command from them.
        boolean getSet = actionType.isReadAction(action);
        // cmd is the action type's own number and selects the case below; it is not the byte sent
        // to the scooter.
        int cmd = actionType.getNumVal();

        if(actionType.isReadWriteCommand() || actionType.isWriteonlyCommand()) {
            switch (cmd) {
                case 100:// power on/off
                    return getPowerCommand(action.getValue());
                case 101: // lock/unlock
                    return getLockCommand(action.getValue());
                case 102: // light on/off
                    // parse throws DeviceException for values it cannot map, and the exception
                    // propagates to the caller; -1 yields OFF.
                    return getLightCommand(LightMode.parse(action.getValue()), 0);
                case 103: // alarm on/off
                    return getAlarmCommand(AlarmMode.parse(action.getValue()), 0);
                // Each ride-set case changes only one field and then rebuilds the full four-byte
                // settings package from rideSet, so every other ride setting is sent with its
                // current value.
                case 104:
                    if(!getSet) {
                        rideSet.setMaxSpeed(action.getValue());
                    }
                    return getRideSetCommand(rideSet);
                case 105:
                    if(!getSet) {
                        // Any value of 1 or more enables the setting; 0 and negative values
                        // disable it.
                        rideSet.setSkateStartNecessary(action.getValue() >= 1);
                    }
                    return getRideSetCommand(rideSet);
                case 106:
                    if(!getSet) {
                        rideSet.setDriveMode(DriveMode.parse(action.getValue()));
                    }
                    return getRideSetCommand(rideSet);
                case 107:
                    if(!getSet) {
                        rideSet.setCruiseEnabled(action.getValue() >= 1);
                    }
                    return getRideSetCommand(rideSet);
                case 108:
                    if(!getSet) {
                        rideSet.setThreeGearEnable(action.getValue() >= 1);
                    }
                    return getRideSetCommand(rideSet);
                case 109:
                case 110:
                case 111:
                case 113:
                case 115:
                case 116:
                case 117:
                case 118:
                    // Factory cases send opResult as the command byte and the action's remaining
                    // string as the payload, truncated to 8 characters.
                    return getFactoryCommand(opResult, action.getRemainingStringValue());
                case 112:
                    // The number is sent as decimal text; for example, 42 becomes the bytes of
                    // "42".
                    return getFactoryCommand(opResult, String.valueOf(action.getValue()));
                case 114:
                    if(!getSet) {
                        // Interval cases store the value on the caller's CommunicationInterval
                        // before building the command.
                        interval.setPingTime(action.getValue());
                    }
                    return getCommunicationIntervalCommand(interval);
                case 119:
                    if(!getSet) {
                        interval.setUnlockStateInterval(action.getValue());
                    }
                    return getCommunicationIntervalCommand(interval);
                case 120:
                    if(!getSet) {
                        interval.setLockStateInterval(action.getValue());
                    }
                    return getCommunicationIntervalCommand(interval);
                case 200: // version info
                    return getVersionInfoCommand();
                case 300: // reboot
                    return getRebootCommand();
                case 301: // reset
                    return getRestoreFactorySettingsCommand();
                case 302:
                    return getFactoryCommand(opResult, action.getRemainingStringValue());
                case 304:
                    return getBatteryLockCommand(action.getValue());
            }
        } else if(actionType.isReadonlyCommand()) {
            // Read-only types use opResult as the command byte and send no payload.
            return getDefaultDeviceReadCommand(opResult);
        }

        // Reached when the type is not read-write, write-only or read-only, or when a write number
        // has no case; the caller gets null rather than an exception.
        return null;
    }
}
