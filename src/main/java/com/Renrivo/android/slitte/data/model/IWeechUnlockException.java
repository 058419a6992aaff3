/*
 * Checked exception that carries an unlock failure category from Type and a message for it.
 */
package com.Renrivo.android.slitte.data.model;

public class IWeechUnlockException extends Exception {

    private Type type;
    private String msg;

    public IWeechUnlockException(Type type) {
        this.type = type;
        // Without an explicit message, the text defaults to the enum constant name, such as
        // BLUETOOTH_OFF. It is stored here rather than passed to Exception, so read it with
        // getMsg.
        this.msg = type.toString();
    }

    public IWeechUnlockException(Type type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public Type getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }


    public enum Type {
        DEFAULT_EXCEPTION(-1),
        BLUETOOTH_OFF(0),
        INVALID_BEACON_FORMAT(1),
        DELETE_BOOKING_FAILED(2),
        SAVE_BOOKINGS_FAILED(3),
        SAVE_SERVICE_ALLOWED_FAILED(4),
        SAVE_DOOR_BEACON_IDS_FAILED(5),
        SAVE_NEARBY_PERMISSION_GRANTED_FAILED(6),
        NEARBY_PERMISSIONS_NOT_GRANTED(7),
        PLAY_SERVICES_NOT_AVAILABLE(8);

        /**
         * Numeric code for each category, from -1 for DEFAULT_EXCEPTION to 8 for
         * PLAY_SERVICES_NOT_AVAILABLE; it is fixed per constant rather than taken from the
         * ordinal, so reordering constants keeps the codes.
         */
        private int numVal;

        Type(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }
}
