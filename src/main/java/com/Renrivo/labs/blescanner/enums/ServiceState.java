/*
 * Lists the service lifecycle states with integer codes 0 to 2.
 */
package com.Renrivo.labs.blescanner.enums;

public enum ServiceState {
    CREATED(0),
    STARTED(1),
    STOPPED(2);

    private int numVal;

    ServiceState(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
