/*
 * Static table that maps each command id to its lock GATT characteristic, with capability flags
 * for each id. Lookups work by id when building writes and by characteristic UUID when sorting
 * notifications. Both lookups are linear scans that return the first match or null.
 * getSetNotificationDataList turns the ids flagged by isEnabledNotifications, currently only
 * STATE_NOTIFY, into subscription requests.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.ArrayList;
import java.util.List;

public class PsLockCmdConfig {

    /**
     * Each id and each UUID appears once, so both lookups find at most one entry. A new entry also
     * needs an id in PsLockCmdId and cases in the switches below. Ids left out of a switch default
     * to false, so ADMIN_2 is neither readable, writable nor notifiable.
     */
    private static final PsLockCmdConfig configs[] = {
            new PsLockCmdConfig(PsLockCmdId.UNLOCK, "4d4f4445-5343-4f2d-574f-524a45523032"),
            new PsLockCmdConfig(PsLockCmdId.DATE, "4d4f4445-5343-4f2d-574f-524a45523033"),
            new PsLockCmdConfig(PsLockCmdId.ADMIN_1, "4d4f4445-5343-4f2d-574f-524a45523034"),
            new PsLockCmdConfig(PsLockCmdId.ADMIN_2, "4d4f4445-5343-4f2d-574f-524a45523035"),
            new PsLockCmdConfig(PsLockCmdId.UUID, "4d4f4445-5343-4f2d-574f-524a45523036"),
            new PsLockCmdConfig(PsLockCmdId.PHONE_NUMBER, "4d4f4445-5343-4f2d-574f-524a45523037"),
            new PsLockCmdConfig(PsLockCmdId.STATE_NOTIFY, "4d4f4445-5343-4f2d-574f-524a45523038"),
            new PsLockCmdConfig(PsLockCmdId.HISTORY, "4d4f4445-5343-4f2d-574f-524a45523039"),
            new PsLockCmdConfig(PsLockCmdId.WHITELIST, "4d4f4445-5343-4f2d-574f-524a45523040"),
            new PsLockCmdConfig(PsLockCmdId.ADMIN_3, "4d4f4445-5343-4f2d-574f-524a45523041"),
            new PsLockCmdConfig(PsLockCmdId.ADMIN_FIELDS, "4d4f4445-5343-4f2d-574f-524a45523042"),
            new PsLockCmdConfig(PsLockCmdId.EXTERNAL_INTERFACE, "4d4f4445-5343-4f2d-574f-514b45523001")
    };

    private final int cmdId;
    private final ParcelUuid characteristic;

    private PsLockCmdConfig(int cmdId, String characteristicString) {
        this.cmdId = cmdId;
        // UUID parsing throws IllegalArgumentException on a malformed string, which would make
        // class initialization fail.
        this.characteristic = ParcelUuid.fromString(characteristicString);
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * Rebuilt from the UUID on each call. getByCharUuid compares with this string.
     */
    public String getCharacteristicString() {
        return characteristic.getUuid().toString();
    }

    public ParcelUuid getCharacteristicParcelUuid() {
        return characteristic;
    }

    public boolean isReadable() {
        switch (this.cmdId) {
            case PsLockCmdId.HISTORY:
            case PsLockCmdId.WHITELIST:
            case PsLockCmdId.ADMIN_3:
                return true;
            default:
                return false;
        }
    }

    public boolean isWritable() {
        switch (this.cmdId) {
            case PsLockCmdId.WHITELIST:
            case PsLockCmdId.PHONE_NUMBER:
            case PsLockCmdId.HISTORY:
            case PsLockCmdId.EXTERNAL_INTERFACE:
            case PsLockCmdId.ADMIN_FIELDS:
            case PsLockCmdId.ADMIN_1:
            case PsLockCmdId.UUID:
            case PsLockCmdId.ADMIN_3:
            case PsLockCmdId.DATE:
            case PsLockCmdId.UNLOCK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Four characteristics can notify. isEnabledNotifications below decides which of them are
     * actually subscribed.
     */
    public boolean isNotificable() {
        switch (this.cmdId) {
            case PsLockCmdId.STATE_NOTIFY:
            case PsLockCmdId.ADMIN_FIELDS:
            case PsLockCmdId.HISTORY:
            case PsLockCmdId.WHITELIST:
                return true;
            default:
                return false;
        }
    }

    public boolean isEnabledNotifications() {
        switch (this.cmdId) {
            case PsLockCmdId.STATE_NOTIFY:
                return true;
            default:
                return false;
        }
    }

    /**
     * The list follows table order and holds only entries whose notifications are enabled.
     */
    public static List<ParcelUuid> getInterestedNotifyCharacteristicUuids() {
        List<ParcelUuid> list = new ArrayList<>();
        for (PsLockCmdConfig c : configs) {
            if (c.isEnabledNotifications()) {
                list.add(c.characteristic);
            }
        }
        return list;
    }
    /**
     * Each subscribed characteristic gets a request with the flag set to true.
     */
    public static List<SetNotificationData> getSetNotificationDataList() {
        List<ParcelUuid> interestedNotifyCharacteristicUuids = getInterestedNotifyCharacteristicUuids();
        List<SetNotificationData> list = new ArrayList<>();
        for (ParcelUuid uuid : interestedNotifyCharacteristicUuids) {
            list.add( new SetNotificationData(uuid, true) );
        }
        return list;
    }

    /**
     * Returns null for an unknown id, which getWriteCommand turns into ACTION_NOT_SUPPORTED.
     */
    public static PsLockCmdConfig get(int bleCmdId) {
        for (PsLockCmdConfig temp : configs) {
            if (temp.cmdId == bleCmdId) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Matches on the text form of the UUID, ignoring case. A null UUID or an unknown
     * characteristic gives null.
     */
    public static PsLockCmdConfig getByCharUuid(ParcelUuid uuid) {
        if (uuid == null) {
            return null;
        }
        for (PsLockCmdConfig temp : configs) {
            if (BaseUtil.equalsIgnoreCase(temp.getCharacteristicString(), uuid.getUuid().toString())) {
                return temp;
            }
        }
        return null;
    }
}
