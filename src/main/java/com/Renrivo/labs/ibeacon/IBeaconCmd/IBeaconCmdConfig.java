/*
 * Holds one fixed entry per iBeacon command id and answers, for each id, which GATT characteristic
 * it uses and whether it may be read or written. Command builders look entries up by id through
 * get, while getByCharUuid maps a characteristic back to its entry. Entries are created only in
 * the static table and hold nothing but their id.
 */
package com.renrivo.labs.ibeacon.IBeaconCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.ibeacon.IBeaconUtil;

public class IBeaconCmdConfig {

    /**
     * Covers all eleven IBeaconCmdId constants; lookups scan it in order and return the first
     * match.
     */
    private static final IBeaconCmdConfig configs[] = {
            new IBeaconCmdConfig(IBeaconCmdId.BATTERY_PERCENTAGE),
            new IBeaconCmdConfig(IBeaconCmdId.MAJOR_ID),
            new IBeaconCmdConfig(IBeaconCmdId.MINOR_ID),
            new IBeaconCmdConfig(IBeaconCmdId.UUID),
            new IBeaconCmdConfig(IBeaconCmdId.RSSI),
            new IBeaconCmdConfig(IBeaconCmdId.LED_SWITCH),
            new IBeaconCmdConfig(IBeaconCmdId.ADVERTISING_INTERVAL),
            new IBeaconCmdConfig(IBeaconCmdId.TX_POWER),
            new IBeaconCmdConfig(IBeaconCmdId.SW_VERSION),
            new IBeaconCmdConfig(IBeaconCmdId.USE_PASSWORD),
            new IBeaconCmdConfig(IBeaconCmdId.GET_SERIAL_NUMBER)
    };

    private final int cmdId;

    private IBeaconCmdConfig(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * Builds a new ParcelUuid on each call. BATTERY_PERCENTAGE and SW_VERSION have no case and
     * yield null, as does any unlisted id; the password characteristic comes from IBeaconUtil
     * instead of a literal.
     */
    public ParcelUuid getCharacteristic() {
        String ret = null;
        switch (cmdId) {
            case IBeaconCmdId.MAJOR_ID:
                ret = "B0702882-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.MINOR_ID:
                ret = "B0702883-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.UUID:
                ret = "B0702881-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.RSSI:
                ret = "B0702884-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.LED_SWITCH:
                ret = "B0702885-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.ADVERTISING_INTERVAL:
                ret = "B0702886-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.TX_POWER:
                ret = "B0702887-A295-A8AB-F734-031A98A512DE";
                break;
            case IBeaconCmdId.USE_PASSWORD:
                ret = IBeaconUtil.notifyCharacteristicDevice_password.toString();
                break;
            case IBeaconCmdId.GET_SERIAL_NUMBER:
                ret = "81dcb1fe-31d2-d293-e311-f583c0cfc39d".toUpperCase();
            default:
                // NOOP
                break;
        }

        if (ret != null) {
            return ParcelUuid.fromString(ret);
        } else {
            return null;
        }
    }

    /**
     * Every configured id is readable except USE_PASSWORD, which can only be written.
     */
    public boolean isReadable() {
        switch (cmdId) {
            case IBeaconCmdId.BATTERY_PERCENTAGE:
            case IBeaconCmdId.MAJOR_ID:
            case IBeaconCmdId.MINOR_ID:
            case IBeaconCmdId.UUID:
            case IBeaconCmdId.RSSI:
            case IBeaconCmdId.LED_SWITCH:
            case IBeaconCmdId.ADVERTISING_INTERVAL:
            case IBeaconCmdId.TX_POWER:
            case IBeaconCmdId.SW_VERSION:
            case IBeaconCmdId.GET_SERIAL_NUMBER:
                return true;
            case IBeaconCmdId.USE_PASSWORD:
            default:
                return false;
        }
    }

    /**
     * Seven ids are writable; BATTERY_PERCENTAGE, RSSI, SW_VERSION and GET_SERIAL_NUMBER are
     * read-only.
     */
    public boolean isWritable() {
        return (cmdId == IBeaconCmdId.MAJOR_ID) || (cmdId == IBeaconCmdId.MINOR_ID)
                ||  cmdId == IBeaconCmdId.UUID ||  cmdId == IBeaconCmdId.LED_SWITCH
                ||  cmdId == IBeaconCmdId.TX_POWER ||  cmdId == IBeaconCmdId.ADVERTISING_INTERVAL
                ||  cmdId == IBeaconCmdId.USE_PASSWORD;
    }

    /**
     * No entry is notifiable, whatever its id.
     */
    public boolean isNotificable() {
        return false;
    }

    /**
     * Notifications are never enabled for any entry.
     */
    public boolean isEnabledNotifications() {
        return false;
    }

    /**
     * Linear search over the table; an id with no entry, e.g. 11, gives null, which the read and
     * write command builders turn into ACTION_NOT_SUPPORTED.
     */
    public static IBeaconCmdConfig get(int cmdId) {
        for (IBeaconCmdConfig config : configs) {
            if (config.cmdId == cmdId) {
                return config;
            }
        }

        return null;
    }

    /**
     * A null argument gives null. Entries without a characteristic are skipped, so
     * BATTERY_PERCENTAGE and SW_VERSION can never be found this way.
     */
    public static IBeaconCmdConfig getByCharUuid(ParcelUuid characteristicUUid) {
        if (characteristicUUid == null) {
            return null;
        }

        for (IBeaconCmdConfig config : configs) {
            // getCharacteristic builds a fresh ParcelUuid for each entry on every scan.
            ParcelUuid configCharUuid = config.getCharacteristic();
            if (configCharUuid != null) {
                // compare the UUIDs as strings, ignoring case
                if (BaseUtil.equalsIgnoreCase(configCharUuid.getUuid().toString(), characteristicUUid.getUuid().toString())) {
                    return config;
                }
            }
        }

        return null;
    }
}
