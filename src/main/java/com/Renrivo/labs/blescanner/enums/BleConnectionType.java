/*
 * Lists the stages of a connection, each tied to an integer code that starts at 1 rather than 0.
 */
package com.Renrivo.labs.blescanner.enums;

public enum BleConnectionType {
    CONNECTING(1),
    CONNECTED(2),
    READ_DATA(3),
    DISCONNECTING(4),
    DISCONNECTED(5);

    private int numVal;

    BleConnectionType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
