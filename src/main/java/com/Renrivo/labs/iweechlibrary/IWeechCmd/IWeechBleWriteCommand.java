/*
 * Turns device actions into BLE write commands. getWriteCommand checks in IWeechCmdConfig that the
 * id is writable, validates the action, encodes its value through the private encoders and binds
 * the payload to the id's protocol-version-0 characteristic. getAuthCommand separately writes a
 * generated auth message to the USER_ID characteristic. isExpectedResponseAlreadySet compares a
 * requested lock or light value with the last known IWeechData. Bad input is reported by throwing
 * DeviceException with ACTION_NOT_SUPPORTED or INVALID_PARAMETER.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;
import com.renrivo.labs.iweechlibrary.IWeechUtil;

public class IWeechBleWriteCommand extends IWeechBleCommand {
    /**
     * Private, so instances come only from the static factories, which pick the characteristic and
     * build the payload.
     */
    private IWeechBleWriteCommand(ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        super(characteristicUuid, data);
    }


    public static IWeechBleWriteCommand getWriteCommand(DeviceAction deviceAction,
                                                 int bleCmdId) throws DeviceException {
        // Unknown ids and ids that are not writable both end in the ACTION_NOT_SUPPORTED throw in
        // the else branch.
        IWeechCmdConfig config = IWeechCmdConfig.get(bleCmdId);
        if (config != null && config.isWritable()) {
            byte[] data;

            switch (bleCmdId) {
                case IWeechCmdId.SET_LOCK:
                    // SET_LOCK accepts only actions whose type is 100, and SET_LIGHT only type
                    // 101; any other type throws INVALID_PARAMETER before the value is encoded.
                    if (deviceAction.getType().intValue() != 100) {
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                                "invalid actionType for lock-cmd, actionType: " +
                                        deviceAction.getType());
                    }
                    data = getSetLockCmd(deviceAction);
                    break;

                case IWeechCmdId.SET_LIGHT:
                    if (deviceAction.getType().intValue() != 101) {
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                                "invalid actionType for lights-cmd, actionType: " +
                                        deviceAction.getType());
                    }
                    data = getSetLightsCommand(deviceAction);
                    break;

                case IWeechCmdId.WRITE_WIFI_SSID:
                    data = getSetWifiSsidCmd(deviceAction);
                    break;

                case IWeechCmdId.WRITE_WIFI_PSK:
                    data = getSetWifiPskCmd(deviceAction);
                    break;

                // Writable ids without an encoder here (USER_ID, USER_MNGMT, WRITE_PHONE_GPS and
                // WRITE_USER_DESTINATION) get an empty payload instead of an error.
                default:
                    data = new byte[]{};
            }


            // Every entry in the config table has a version-0 characteristic, so this is non-null
            // for any writable id.
            return new IWeechBleWriteCommand(config.getCharacteristic(0), data);
        } else {
            throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED,
                    "write command is not supported, bleCmdId: " + bleCmdId);
        }
    }


    /**
     * Each call draws a new 16-character random seed and stamps the current time in milliseconds,
     * so two calls give different messages. The text is sent as bytes in the platform default
     * charset. Returns null instead of throwing when USER_ID has no config or no characteristic.
     */
    public static IWeechBleWriteCommand getAuthCommand(String deviceUserId,
                                                String bikeMacAddress) throws DeviceException {
        final String seed = BaseUtil.getRandomString(16);
        final long validTime = System.currentTimeMillis();
        final String authMessage = IWeechUtil.generateAuthMessage(deviceUserId, seed, validTime,
                bikeMacAddress);
        byte[] data = authMessage.getBytes();


        IWeechCmdConfig config = IWeechCmdConfig.get(IWeechCmdId.USER_ID);
        if (config != null) {
            ParcelUuid characteristicUuid = config.getCharacteristic(0);
            if (characteristicUuid != null) {
                return new IWeechBleWriteCommand(characteristicUuid, data);
            }
        }


        return null;
    }


    /**
     * Builds a one-byte payload holding the lock mode for the action value; for example, value 0
     * gives {0x02}.
     */
    private static byte[] getSetLockCmd(DeviceAction deviceAction) throws DeviceException {
        return new byte[]{getIWeechLockModeByActionValue(deviceAction.getValue())};
    }


    /**
     * isExpectedResponseAlreadySet uses the same mapping, so the encoded mode and the state check
     * agree. Any value other than 0 or 1 throws INVALID_PARAMETER.
     */
    public static byte getIWeechLockModeByActionValue(int actionValue) throws DeviceException {
        byte mode;

        // action value 1 maps to lock mode 0x01, action value 0 to lock mode 0x02
        switch (actionValue) {
            case 1:
                mode = (byte)0x01;
                break;

            case 0:
                mode = (byte)0x02;
                break;

            default:
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                        "get lock cmd failed, invalid lock mode: " + actionValue);
        }


        return mode;
    }


    /**
     * Light modes 0, 1 and 2 pass through unchanged as a single byte, so value 2 gives {0x02}; any
     * other value throws INVALID_PARAMETER.
     */
    private static byte[] getSetLightsCommand(DeviceAction deviceAction) throws DeviceException {
        byte[] data;

        switch (deviceAction.getValue()) {
            case 0:
            case 1:
            case 2:
                data = new byte[]{ deviceAction.getValue().byteValue() };
                break;

            default:
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                        "get set lights cmd failed, invalid light mode: " +
                                deviceAction.getValue());
        }


        return data;
    }

    /**
     * A null or empty SSID is rejected. Otherwise the string's bytes in the platform default
     * charset form the whole payload, with no length prefix or terminator.
     */
    private static byte[] getSetWifiSsidCmd(DeviceAction deviceAction) throws DeviceException {
        byte[] data;

        String ssid = deviceAction.getStringValue();
        if (ssid == null || ssid.length() <= 0) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                    "get set wifiSsid cmd failed, invalid strValue: " +
                            deviceAction.getStringValue());
        }

        data = ssid.getBytes();

        return data;
    }

    /**
     * Applies the same rules as the SSID encoder to the Wi-Fi key string.
     */
    private static byte[] getSetWifiPskCmd(DeviceAction deviceAction) throws DeviceException {
        byte[] data;

        String psk = deviceAction.getStringValue();
        if (psk == null || psk.length() <= 0) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER,
                    "get set wifiPsk cmd failed, invalid strValue: " +
                            deviceAction.getStringValue());
        }

        data = psk.getBytes();

        return data;
    }

    /**
     * Returns true only when the cached state is known and already equals the target. A null
     * action value, a null field in iweechData, or any other command id gives false. Lock values
     * other than 0 or 1 throw from the mode mapping instead of returning false.
     */
    public static boolean isExpectedResponseAlreadySet(
            DeviceAction deviceAction,
            int writeCmdId,
            IWeechData iweechData) throws DeviceException {
        boolean isAlreadySet;

        switch (writeCmdId) {
            case IWeechCmdId.SET_LOCK:
            {
                if (deviceAction.getValue() == null) {
                    isAlreadySet = false;
                } else {
                    // Trace: value 0 maps to mode 2, which counts as already set when getUnlocked
                    // is true; value 1 maps to mode 1, which counts as set when getUnlocked is
                    // false.
                    byte iweechMode = getIWeechLockModeByActionValue(deviceAction.getValue());
                    if (iweechMode == 2) {
                        isAlreadySet = (iweechData.getUnlocked() != null &&
                                iweechData.getUnlocked());
                    } else if (iweechMode == 1) {
                        isAlreadySet = (iweechData.getUnlocked() != null &&
                                !iweechData.getUnlocked());
                    } else {
                        isAlreadySet = false;
                    }
                }
            }
            break;

            case IWeechCmdId.SET_LIGHT:
            {
                if (deviceAction.getValue() == null) {
                    isAlreadySet = false;
                } else {
                    // Value 1 matches lights on, 0 matches lights off and 2 matches automatic
                    // light mode; value 2 ignores the on/off flag.
                    switch (deviceAction.getValue()) {
                        case 1:
                            isAlreadySet = (iweechData.isLightsOn() != null &&
                                    iweechData.isLightsOn());
                            break;

                        case 0:
                            isAlreadySet = (iweechData.isLightsOn() != null &&
                                    !iweechData.isLightsOn());
                            break;

                        case 2:
                            isAlreadySet = (iweechData.isLightModeAuto() != null &&
                                    iweechData.isLightModeAuto());
                            break;

                        default:
                            isAlreadySet = false;
                    }
                }
            }
            break;

            default:
                isAlreadySet = false;
        }


        return isAlreadySet;
    }
}
