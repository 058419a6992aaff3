/*
 * Byte constants for the lock's state-notification protocol: the type codes found in byte 0 of a
 * payload, then the meaning of bytes 1 and 2 for each type. StateNotifyData compares payloads
 * against them, and PsLockActionType uses the key update values to judge lock and admin-mode
 * actions.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum;

public class PsLockNotificationTypes {


    public static final byte NT_BATT_UPDATE = 0x00;
    public static final byte NT_KEY_UPDATE = 0x01;
    public static final byte NT_LOCK_UPDATE = 0x02;
    public static final byte NT_ADMIN3_UPDATE = 0x03;
    public static final byte NT_ADMIN_FIELD_UPDATE = 0x04;


    /**
     * Values of byte 1 when byte 0 is NT_KEY_UPDATE; only a blocked key is followed by a block
     * time in byte 2.
     */
    public static final byte NT_KEY_UPDATE__KEY_NOT_OK = 0x00;
    public static final byte NT_KEY_UPDATE__KEY_OK = 0x01;
    public static final byte NT_KEY_UPDATE__UNSUSED = 0x02;
    public static final byte NT_KEY_UPDATE__KEY_BLOCKED = 0x03;
    public static final byte NT_KEY_UPDATE__LOCK_WORKING = 0x04;


    /**
     * Values of byte 1 when byte 0 is NT_LOCK_UPDATE; the first three are lock positions, and the
     * last three announce a status in byte 2.
     */
    public static final byte NT_LOCK_UPDATE__LOCK_LOCKED = 0x00;
    public static final byte NT_LOCK_UPDATE__LOCK_UNLOCKED = 0x01;
    public static final byte NT_LOCK_UPDATE__LOCK_BOLTED = 0x02;
    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_NAME_WRITE = 0x03;
    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE = 0x04;
    public static final byte NT_LOCK_UPDATE__DOOR_STATE = 0x05;


    /**
     * Byte-2 status for each admin field, with 0 for success and 1 for error in every case.
     */
    public static final byte NT_ADMIN_FIELD_UPDATE__LOCK_NAME__SUCCESS = 0x00;
    public static final byte NT_ADMIN_FIELD_UPDATE__LOCK_NAME__ERROR = 0x01;
    public static final byte NT_ADMIN_FIELD_UPDATE__ADMIN_KEY__SUCCESS = 0x00;
    public static final byte NT_ADMIN_FIELD_UPDATE__ADMIN_KEY__ERROR = 0x01;
    public static final byte NT_ADMIN_FIELD_UPDATE__ACCESS_KEY__SUCCESS = 0x00;
    public static final byte NT_ADMIN_FIELD_UPDATE__ACCESS_KEY__ERROR = 0x01;
    public static final byte NT_ADMIN_FIELD_UPDATE__OPENING_TIME__SUCCESS = 0x00;
    public static final byte NT_ADMIN_FIELD_UPDATE__OPENING_TIME__ERROR = 0x01;


    public static final byte NT_ADMIN3_UPDATE__LOCK_ADMIN3_WRITE = 0x06;
    public static final byte NT_ADMIN3_UPDATE__LOCK_ADMIN3_WRITE__SUCCESS = 0x00;
    public static final byte NT_ADMIN3_UPDATE__LOCK_ADMIN3_WRITE__ERROR = 0x01;




    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_NAME_WRITE__SUCCESS= 0x00;
    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_NAME_WRITE__ERROR= 0x01;
    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE__SUCCESS = 0x00;
    public static final byte NT_LOCK_UPDATE__LOCK_ADMIN_KEYS_WRITE__ERROR = 0x01;
    public static final byte NT_LOCK_UPDATE__DOOR_STATE__DOOR_OPENED= 0x02;

}
