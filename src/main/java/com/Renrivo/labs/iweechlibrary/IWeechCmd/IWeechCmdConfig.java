/*
 * Keeps a static table of the command ids this library supports. Each config answers which GATT
 * characteristic its id uses and whether the id can be read, written or notified, or needs
 * authentication. Lookups go through get by id or getByCharUuid by characteristic, and both scan
 * the same fixed array in order. Characteristic UUIDs come only from the protocol-version-0 table.
 * The notification subscription list is built from the configs that isEnabledNotifications
 * accepts.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.ArrayList;
import java.util.List;

public class IWeechCmdConfig {
    /**
     * These are the only values getCharacteristic maps to a table; any other value yields null.
     */
    public static final int protocolVersionV0 = 0;
    public static final int protocolVersionV1 = 1;


    /**
     * Holds 25 entries, one per id. Ids declared in IWeechCmdId but absent here, such as
     * MCU_VERSION or WIFI_LIST, make get return null, so no command can be built for them. Array
     * order decides which config a scan returns first and the order of the notification list.
     */
    private static final IWeechCmdConfig[] configs =
            new IWeechCmdConfig[] {
                    new IWeechCmdConfig(IWeechCmdId.AUTH),
                    new IWeechCmdConfig(IWeechCmdId.WRITE_STATUS),
                    new IWeechCmdConfig(IWeechCmdId.READ_STATUS),
                    new IWeechCmdConfig(IWeechCmdId.USER_ID),
                    new IWeechCmdConfig(IWeechCmdId.USER_MNGMT),
                    new IWeechCmdConfig(IWeechCmdId.LOCK_STATUS),
                    new IWeechCmdConfig(IWeechCmdId.SET_LOCK),
                    new IWeechCmdConfig(IWeechCmdId.LIGHT_STATUS),
                    new IWeechCmdConfig(IWeechCmdId.MOTOR_TEMPERATURE),
                    new IWeechCmdConfig(IWeechCmdId.BATTERY_PERCENTAGE),
                    new IWeechCmdConfig(IWeechCmdId.SPEED),
                    new IWeechCmdConfig(IWeechCmdId.RIDE_MODE),
                    new IWeechCmdConfig(IWeechCmdId.TREADLE_POWER),
                    new IWeechCmdConfig(IWeechCmdId.LATITUDE),
                    new IWeechCmdConfig(IWeechCmdId.LONGITUDE),
                    new IWeechCmdConfig(IWeechCmdId.SET_LIGHT),
                    new IWeechCmdConfig(IWeechCmdId.BIKE_SERIAL),
                    new IWeechCmdConfig(IWeechCmdId.BRAIN_VERSION),
                    new IWeechCmdConfig(IWeechCmdId.BRAIN_DESTINATION),
                    new IWeechCmdConfig(IWeechCmdId.GATT_SERVER_VERSION),
                    new IWeechCmdConfig(IWeechCmdId.WRITE_PHONE_GPS),
                    new IWeechCmdConfig(IWeechCmdId.WRITE_USER_DESTINATION),
                    new IWeechCmdConfig(IWeechCmdId.WIFI_STATUS),
                    new IWeechCmdConfig(IWeechCmdId.WRITE_WIFI_SSID),
                    new IWeechCmdConfig(IWeechCmdId.WRITE_WIFI_PSK)
            };


    /**
     * Stored as int although the ids are bytes; the byte constants widen unchanged because all of
     * them are non-negative.
     */
    private final int cmdId;


    private IWeechCmdConfig(int cmdId) {
        this.cmdId = cmdId;
    }


    public int getCmdId() {
        return cmdId;
    }

    /**
     * Version 0 goes to the V0 table and version 1 to V1. Because V1 returns null for every id,
     * only version 0 ever yields a ParcelUuid, and each of the 25 table entries has one there.
     */
    public ParcelUuid getCharacteristic(int protocolVersion) {
        final String uuid;

        switch (protocolVersion) {
            case protocolVersionV0:
                uuid = getCharacteristicV0();
                break;

            case protocolVersionV1:
                uuid = getCharacteristicV1();
                break;

            default:
                uuid = null;
        }


        return (uuid != null) ? ParcelUuid.fromString(uuid) : null;
    }

    /**
     * Every entry uses the Bluetooth base UUID and differs only in its 16-bit part. No two ids
     * share a UUID, so getByCharUuid maps a characteristic back to exactly one config.
     */
    private String getCharacteristicV0() {
        String uuid;

        switch (cmdId) {
            case IWeechCmdId.READ_STATUS:
                uuid = "00009001-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WRITE_STATUS:
                uuid = "00009000-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.AUTH:
                uuid = "00005000-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.USER_ID:
                uuid = "00005001-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.USER_MNGMT:
                uuid = "00005002-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.LOCK_STATUS:
                uuid = "00005003-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.SET_LOCK:
                uuid = "00005103-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.LIGHT_STATUS:
                uuid = "00003001-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.SET_LIGHT:
                uuid = "00003101-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.MOTOR_TEMPERATURE:
                uuid = "00002002-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.BATTERY_PERCENTAGE:
                uuid = "00001004-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.SPEED:
                uuid = "00006001-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.RIDE_MODE:
                uuid = "0000f231-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.TREADLE_POWER:
                uuid = "0000f221-0000-1000-8000-00805f9b34fb";
                break;

            // These two entries use upper-case hex digits. ParcelUuid parsing accepts either case,
            // and getByCharUuid compares ignoring case.
            case IWeechCmdId.LATITUDE:
                uuid = "00002AAE-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.LONGITUDE:
                uuid = "00002AAF-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.BIKE_SERIAL:
                uuid = "00004001-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.BRAIN_VERSION:
                uuid = "00004002-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.BRAIN_DESTINATION:
                uuid = "00005009-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.GATT_SERVER_VERSION:
                uuid = "00004003-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WIFI_STATUS:
                uuid = "00005008-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WRITE_WIFI_SSID:
                uuid = "00005004-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WRITE_WIFI_PSK:
                uuid = "00005005-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WRITE_PHONE_GPS:
                uuid = "00005006-0000-1000-8000-00805f9b34fb";
                break;

            case IWeechCmdId.WRITE_USER_DESTINATION:
                uuid = "00005007-0000-1000-8000-00805f9b34fb";
                break;

            default:
                uuid = null;
        }


        return uuid;
    }

    private String getCharacteristicV1() {
        String uuid;

        // Version 1 currently not supported
        uuid = null;

        return uuid;
    }


    /**
     * Only AUTH and USER_ID are usable before authentication; USER_ID is the characteristic
     * getAuthCommand writes to.
     */
    public boolean isAuthRequired() {
        return (cmdId != IWeechCmdId.AUTH &&
                cmdId != IWeechCmdId.USER_ID);
    }

    /**
     * USER_ID is writable but not readable, while USER_MNGMT is both. Ids not listed here, such as
     * SET_LOCK, make IWeechBleReadCommand.getReadCommand throw.
     */
    public boolean isReadable() {
        return (cmdId == IWeechCmdId.AUTH ||
                cmdId == IWeechCmdId.WRITE_STATUS ||
                cmdId == IWeechCmdId.READ_STATUS ||
                cmdId == IWeechCmdId.USER_MNGMT ||
                cmdId == IWeechCmdId.LOCK_STATUS ||
                cmdId == IWeechCmdId.LIGHT_STATUS ||
                cmdId == IWeechCmdId.MOTOR_TEMPERATURE ||
                cmdId == IWeechCmdId.BATTERY_PERCENTAGE ||
                cmdId == IWeechCmdId.SPEED ||
                cmdId == IWeechCmdId.RIDE_MODE ||
                cmdId == IWeechCmdId.TREADLE_POWER ||
                cmdId == IWeechCmdId.LATITUDE ||
                cmdId == IWeechCmdId.LONGITUDE ||
                cmdId == IWeechCmdId.BIKE_SERIAL ||
                cmdId == IWeechCmdId.BRAIN_DESTINATION ||
                cmdId == IWeechCmdId.WIFI_STATUS ||
                cmdId == IWeechCmdId.BRAIN_VERSION ||
                cmdId == IWeechCmdId.GATT_SERVER_VERSION);
    }

    /**
     * Gates IWeechBleWriteCommand.getWriteCommand. AUTH and the status ids are absent, so write
     * requests for them are rejected.
     */
    public boolean isWritable() {
        return (cmdId == IWeechCmdId.USER_ID ||
                cmdId == IWeechCmdId.USER_MNGMT ||
                cmdId == IWeechCmdId.SET_LOCK ||
                cmdId == IWeechCmdId.SET_LIGHT ||
                cmdId == IWeechCmdId.WRITE_PHONE_GPS ||
                cmdId == IWeechCmdId.WRITE_USER_DESTINATION ||
                cmdId == IWeechCmdId.WRITE_WIFI_SSID ||
                cmdId == IWeechCmdId.WRITE_WIFI_PSK);
    }

    /**
     * A wider set of ids that can notify. Only the subset accepted by isEnabledNotifications is
     * collected by getInterestedNotifyCharacteristicUuids.
     */
    public boolean isNotificable() {
        return (cmdId == IWeechCmdId.READ_STATUS ||
                cmdId == IWeechCmdId.WRITE_STATUS ||
                cmdId == IWeechCmdId.AUTH ||
                cmdId == IWeechCmdId.LOCK_STATUS ||
                cmdId == IWeechCmdId.LIGHT_STATUS ||
                cmdId == IWeechCmdId.MOTOR_TEMPERATURE ||
                cmdId == IWeechCmdId.BATTERY_PERCENTAGE ||
                cmdId == IWeechCmdId.SPEED ||
                cmdId == IWeechCmdId.RIDE_MODE ||
                cmdId == IWeechCmdId.TREADLE_POWER ||
                cmdId == IWeechCmdId.LATITUDE ||
                cmdId == IWeechCmdId.LONGITUDE ||
                cmdId == IWeechCmdId.BRAIN_DESTINATION ||
                cmdId == IWeechCmdId.WIFI_STATUS ||
                cmdId == IWeechCmdId.BRAIN_VERSION);
    }

    /**
     * Every id here is also accepted by isNotificable.
     */
    public boolean isEnabledNotifications() {
        return (cmdId == IWeechCmdId.LOCK_STATUS ||
                cmdId == IWeechCmdId.LIGHT_STATUS ||
                cmdId == IWeechCmdId.RIDE_MODE ||
                cmdId == IWeechCmdId.WIFI_STATUS);
    }


    /**
     * With the current table this returns four UUIDs in array order: lock status, light status,
     * ride mode and Wi-Fi status. The null check drops any id whose version-0 lookup fails.
     */
    public static List<ParcelUuid> getInterestedNotifyCharacteristicUuids() {
        List<ParcelUuid> uuids = new ArrayList<>();

        for (IWeechCmdConfig config : configs) {
            if (config.isEnabledNotifications()) {
                ParcelUuid characteristicUuid = config.getCharacteristic(0);
                if (characteristicUuid != null) {
                    uuids.add(characteristicUuid);
                }
            }
        }


        return uuids;
    }

    /**
     * Wraps each collected UUID with the flag true, giving one entry per UUID in the same order.
     */
    public static List<SetNotificationData> getSetNotificationDataList() {
        List<ParcelUuid> uuids = getInterestedNotifyCharacteristicUuids();
        List<SetNotificationData> setNotificationDataList = new ArrayList<>();

        for (ParcelUuid uuid : uuids) {
            setNotificationDataList.add(new SetNotificationData(uuid, true));
        }


        return setNotificationDataList;
    }

    /**
     * Scans the table linearly and returns the first config with this id, or null if there is
     * none.
     */
    public static IWeechCmdConfig get(int cmdId) {
        for (IWeechCmdConfig config : configs) {
            if (config.cmdId == cmdId) {
                return config;
            }
        }


        return null;
    }

    /**
     * A null input gives null. Matching uses only the version-0 UUID, compared as strings ignoring
     * case, so any other characteristic gives null.
     */
    public static IWeechCmdConfig getByCharUuid(ParcelUuid characteristicUuid) {
        if (characteristicUuid == null) {
            return null;
        }

        for (IWeechCmdConfig config : configs) {
            ParcelUuid configCharacteristicUuid = config.getCharacteristic(0);

            if (configCharacteristicUuid != null &&
                BaseUtil.equalsIgnoreCase(configCharacteristicUuid.getUuid().toString(), characteristicUuid.getUuid().toString())) {
                return config;
            }
        }



        return null;
    }
}
