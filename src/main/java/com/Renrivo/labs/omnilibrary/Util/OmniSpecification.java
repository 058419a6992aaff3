/*
 * Pairs the lock type with the battery voltage that OmniUtil.isOmniLock reports from an
 * advertisement, for OmniData.updateByScanRecord to read.
 */
package com.renrivo.labs.omnilibrary.Util;

public class OmniSpecification {

    private byte lockType;
    private int batteryVoltage;


    public OmniSpecification(byte lockType, int batteryVoltage) {
        this.lockType = lockType;
        this.batteryVoltage = batteryVoltage;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public byte getLockType() {
        return lockType;
    }
}
