/*
 * Reads a one-byte power state in which only the value 1 means on; any other byte reads as off,
 * and a null or empty array raises a PARSE_DATA_ERROR DeviceException.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

public class Power {
    private boolean powerOn;

    public Power(byte[] dataBytes) throws DeviceException {
        try {
            powerOn = dataBytes[0] == 1;
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in Power");
        }
    }

    public boolean isPowerOn() {
        return powerOn;
    }
}
