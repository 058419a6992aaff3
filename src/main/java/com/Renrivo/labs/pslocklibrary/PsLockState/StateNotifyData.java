/*
 * Parses one state-notification payload from the lock into nullable fields. Byte 0 selects the
 * kind, byte 1 carries its value, and some kinds need a status in byte 2. The constructor
 * dispatches to a single handler, so each instance sets only that kind's fields and leaves the
 * rest null. PsLockData merges the non-null values into the stored state, and PsLockActionType
 * reads the key state and write flags to decide whether an action finished.
 */
package com.renrivo.labs.pslocklibrary.PsLockState;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockNotificationTypes;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockState;

public class StateNotifyData {

    private static final String TAG = BaseUtil.createTag(StateNotifyData.class);

    /**
     * Every field stays null unless the parsed notification carried it, and callers treat null as
     * no information.
     */
    private Byte batVal = null;
    private Byte lockState = null;
    private Boolean doorOpened = null;


    private Integer unlockDuration = null;
    private Boolean changeUnlockDurationOk = null;

    private Boolean changeLockNameOk = null;
    private Boolean changeAccessKeyOk = null;
    private Boolean changeAdminKeyOk = null;

    private Byte blockedTimeMinutes = null;
    private Byte keyUpdateState = null;

    private Boolean lockAdminNameWriteOk = null;
    private Boolean lockAdminKeysWriteOk = null;
    private Boolean lockAdmin3WriteOk = null;


    /**
     * A payload shorter than 2 bytes is logged and leaves every field null; a type byte matching
     * no known kind is ignored without a log.
     */
    public StateNotifyData(byte[] data) {

        // data[0] > STATUS
        // data[1] > Statuswert

        if (data.length < 2) {
            LogUtil.w(TAG, "handleStateNotify, data too small", LogUtil.createLogData("data.length: " + data.length));
            return;
        }


        if (data[0] == PsLockNotificationTypes.NT_BATT_UPDATE) {
            updateBatteryValue_byStateNotify(data);


        }else if (data[0] == PsLockNotificationTypes.NT_KEY_UPDATE) {
            handleKeyUpdate_byStateNotify(data);


        } else if (data[0] == PsLockNotificationTypes.NT_LOCK_UPDATE) {
            handleLockUpdate_byStateNotify(data);

        } else if (data[0] == PsLockNotificationTypes.NT_ADMIN3_UPDATE) {
            handleAdmin3Update_byStateNotify(data);
        }else if (data[0] == PsLockNotificationTypes.NT_ADMIN_FIELD_UPDATE) {
            handleAdminFieldUpdate_byStateNotify(data);
        }
    }



    /**
     * The battery value is stored raw from byte 1, so payload 0x00 0x5A gives batVal 0x5A.
     */
    private void updateBatteryValue_byStateNotify(byte[] data) {
        this.batVal = data[1];
    }

    /**
     * The key state is stored whatever its value; only a blocked key also reads a block time. For
     * example, 0x01 0x03 0x05 gives keyUpdateState 3 and blockedTimeMinutes 5, while 0x01 0x03
     * alone leaves the time null.
     */
    private void handleKeyUpdate_byStateNotify(byte[] data) {
        this.keyUpdateState = data[1];
        if (data[1] == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_BLOCKED) {
            if (data.length < 3) {
                LogUtil.w(TAG, "handleStateNotify, handleKeyUpdate, keyBlocked, no blockTime (in min) received");
                return;
            }

            this.blockedTimeMinutes = data[2];
        }
    }

    /**
     * Protocol lock values 0 to 2 are translated into PsLockState codes, which differ: 0x02 0x00
     * (locked) stores LOCKED 0x01, and 0x02 0x01 (unlocked) stores UNLOCKED 0x00. Values 3 to 5
     * read a status from byte 2 instead, and any other value sets nothing.
     */
    private void handleLockUpdate_byStateNotify(byte[] data) {
        switch (data[1]) {

            case PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_LOCKED:
                this.lockState = PsLockState.LOCKED;
                break;

            case PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_UNLOCKED:
                this.lockState = PsLockState.UNLOCKED;
                break;

            case PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_BOLTED:
                this.lockState = PsLockState.UNLOCKED_CONTINUOUSLY; // bolt mode
                break;

            case PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_ADMIN_NAME_WRITE:

                // Without byte 2 the write result stays null rather than false, so the caller sees
                // the answer as missing.
                if (data.length < 3) {
                    LogUtil.w(TAG, "handleStateNotify, lockUpdate, LOCK_ADMIN_NAME_WRITE, data received too small: no status value received");
                    return;
                }
                //  0 --> Write ok
                //  1 --> Write not ok
                this.lockAdminNameWriteOk = (data[2] == PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_ADMIN_NAME_WRITE__SUCCESS);

                break;

            case PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE:

                if (data.length < 3) {
                    LogUtil.w(TAG, "handleStateNotify, lockUpdate, LOCK_ADMIN_KEYS_WRITE, data received too small: no status value received");
                    return;
                }
                //  0 --> Write ok
                //  1 --> Write not ok
                this.lockAdminKeysWriteOk = (data[2] == PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE__SUCCESS);

                break;

            case PsLockNotificationTypes.NT_LOCK_UPDATE__DOOR_STATE:


                if (data.length < 3) {
                    LogUtil.w(TAG, "handleStateNotify, lockUpdate, LOCK_DOOR_STATE, data received too small: no status value received");
                    return;
                }

                //  2 --> door opened
                this.doorOpened = (data[2] == PsLockNotificationTypes.NT_LOCK_UPDATE__DOOR_STATE__DOOR_OPENED);

                break;
        }


    }

    /**
     * Needs three bytes and byte 1 equal to the admin3 write marker 0x06, otherwise the result
     * stays null. Status 0 in byte 2 means success and any other value means failure.
     */
    private void handleAdmin3Update_byStateNotify(byte[] data) {

        if (data.length < 3) {
            LogUtil.w(TAG, "handleStateNotify, handleAdmin3Update, data received too small: no status value received");
            return;
        }

        if (data[1] != PsLockNotificationTypes.NT_ADMIN3_UPDATE__LOCK_ADMIN3_WRITE) {
            LogUtil.w(TAG, "handleStateNotify warning", LogUtil.createLogData("data[1] != PsLockNotificationTypes.NT_ADMIN3_UPDATE__LOCK_ADMIN3_WRITE --> don't parsing status value"));
            return;
        }

        lockAdmin3WriteOk = (data[2] == PsLockNotificationTypes.NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE__SUCCESS);

    }


    /**
     * Byte 1 picks the field as 0 name, 1 access key, 2 admin key or 3 opening time, and byte 2
     * holds its status, 0 for success. For example, 0x04 0x03 0x00 sets changeUnlockDurationOk to
     * true and leaves the other flags null; an unknown selector sets nothing.
     */
    private void handleAdminFieldUpdate_byStateNotify(byte[] data) {
        if (data.length < 3) {
            LogUtil.w(TAG, "handleStateNotify, AdminFieldUpdate, data received too small: no status value received");
            return;
        }

        // data[1] selects the admin field
        switch (data[1]) {

            case 0x00:  // lock name
                //  Byte3: 0 --> Write ok
                //         1 --> Write not ok
                this.changeLockNameOk = (data[2] == PsLockNotificationTypes.NT_ADMIN_FIELD_UPDATE__LOCK_NAME__SUCCESS);

                break;
            case 0x02:  // admin key

                //  Byte3: 0 --> Write ok
                //         1 --> Write not ok
                this.changeAdminKeyOk = (data[2] == PsLockNotificationTypes.NT_ADMIN_FIELD_UPDATE__ADMIN_KEY__SUCCESS);

                break;

            case 0x03: {    // opening time
                //  Byte3: 0 --> Write ok
                //  Byte3: 1 --> Write not ok
                this.changeUnlockDurationOk = (data[2] == PsLockNotificationTypes.NT_ADMIN_FIELD_UPDATE__OPENING_TIME__SUCCESS);
                break;
            }
            case 0x01:  // access key
                //  Byte3: 0 --> Write ok
                //         1 --> Write not ok
                this.changeAccessKeyOk = (data[2] == PsLockNotificationTypes.NT_ADMIN_FIELD_UPDATE__ACCESS_KEY__SUCCESS);

                break;

        }
    }

    public Byte getBatVal() {
        return batVal;
    }

    public Byte getLockState() {
        return lockState;
    }

    public Boolean getDoorOpened() {
        return doorOpened;
    }

    public Integer getUnlockDuration() {
        return unlockDuration;
    }

    public Byte getBlockedTimeMinutes() {
        return blockedTimeMinutes;
    }

    /**
     * The raw key update byte, which PsLockActionType compares against the NT_KEY_UPDATE__
     * constants.
     */
    public Byte getKeyUpdateState() {
        return keyUpdateState;
    }

    public Boolean getLockAdminNameWriteOk() {
        return lockAdminNameWriteOk;
    }


    public Boolean getLockAdminKeysWriteOk() {
        return lockAdminKeysWriteOk;
    }


    public Boolean getLockAdmin3WriteOk() {
        return lockAdmin3WriteOk;
    }


    public Boolean getChangeAccessKeyOk() {
        return changeAccessKeyOk;
    }

    public Boolean getChangeAdminKeyOk() {
        return changeAdminKeyOk;
    }

    public Boolean getChangeLockNameOk() {
        return changeLockNameOk;
    }

    public Boolean getChangeUnlockDurationOk() {
        return changeUnlockDurationOk;
    }
}
