/*
 * Decodes a ten-byte battery status payload: byte 0 holds six fault and state flags, and bytes 1–9
 * hold capacity, charge level, voltage, current and temperature. The constructor is the only
 * writer, so instances are read-only snapshots. Any parse failure, including a null or short
 * array, is turned into a PARSE_DATA_ERROR DeviceException.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class BatInfo1 {
    private boolean charging;
    private boolean overvoltage;
    private boolean undervoltage;
    private boolean batTempToHigh;
    private boolean batTempToLow;
    private boolean batOffAndOutputAlarm;
    private int totalCapacity;
    private int batteryValueSoc;
    private int batteryVoltage;
    private int batteryCurrent;
    private int batteryTemperature;

    public BatInfo1(byte[] dataBytes) throws DeviceException {
        try {
            // Flags are read from positions 1 through 6 of the status byte as BaseUtil.bitSet
            // numbers them; position 0 is not read.
            charging = BaseUtil.bitSet(dataBytes[0], 1);
            overvoltage = BaseUtil.bitSet(dataBytes[0], 2);
            undervoltage = BaseUtil.bitSet(dataBytes[0], 3);
            batTempToHigh = BaseUtil.bitSet(dataBytes[0], 4);
            batTempToLow = BaseUtil.bitSet(dataBytes[0], 5);
            batOffAndOutputAlarm = BaseUtil.bitSet(dataBytes[0], 6);
            totalCapacity = BaseUtil.getUInt(dataBytes[1], dataBytes[2]);
            // The raw signed Java byte is widened directly, so 0x64 gives 100 but any byte above
            // 0x7F comes out negative, for example 0xC8 gives -56.
            batteryValueSoc = dataBytes[3];
            batteryVoltage = BaseUtil.getUInt(dataBytes[4], dataBytes[5]);
            // Current is the only field read with getSInt, so unlike the voltage and temperature
            // read with getUInt it can be negative.
            batteryCurrent = BaseUtil.getSInt(dataBytes[6], dataBytes[7]);
            batteryTemperature = BaseUtil.getUInt(dataBytes[8], dataBytes[9]);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in BatInfo1");
        }
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isOvervoltage() {
        return overvoltage;
    }

    public boolean isUndervoltage() {
        return undervoltage;
    }

    public boolean isBatTempToHigh() {
        return batTempToHigh;
    }

    public boolean isBatTempToLow() {
        return batTempToLow;
    }

    public boolean isBatOffAndOutputAlarm() {
        return batOffAndOutputAlarm;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }

    public int getBatteryValueSoc() {
        return batteryValueSoc;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getBatteryCurrent() {
        return batteryCurrent;
    }

    public int getBatteryTemperature() {
        return batteryTemperature;
    }
}
