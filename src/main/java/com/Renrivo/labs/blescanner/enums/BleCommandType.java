/*
 * Enumerates the service command kinds, each tied to a fixed integer from 0 to 6 that getNumVal
 * returns.
 */
package com.Renrivo.labs.blescanner.enums;

public enum BleCommandType {
    START_SCAN(0),
    STOP_SCAN(1),
    CONNECT(2),
    DISCONNECT(3),
    SEND_DATA(4),
    REGISTER_RECEIVER(5),
    GET_SERVICE_STATE(6);

    private int numVal;

    BleCommandType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
