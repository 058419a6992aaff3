/*
 * Reads a one-byte battery lock state in which only the value 1 means locked; a null or empty
 * array raises a PARSE_DATA_ERROR DeviceException.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

public class BatteryLock {
    private boolean batteryLocked;

    public BatteryLock(byte[] dataBytes) throws DeviceException {
        try {
            batteryLocked = dataBytes[0] == 1;
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in Lock");
        }
    }

    public boolean isBatteryLocked() {
        return batteryLocked;
    }
}
