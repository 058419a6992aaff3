/*
 * Decodes a second vehicle status payload of at least 11 bytes into two flags, lifetime distance
 * and time counters, and two battery values. Any read error is rethrown as a DeviceException with
 * PARSE_DATA_ERROR.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class VehicleInfo2 {
    private boolean standStickLockLocked;
    private boolean lightOn;
    private int totalTripDistance;
    private int totalTripTime;
    private int iotBatteryValue;
    private int vehicleBatteryValue;

    public VehicleInfo2(byte[] array) throws DeviceException {

         try {
             this.standStickLockLocked = BaseUtil.bitSet(array[0], 0);
             this.lightOn = BaseUtil.bitSet(array[0], 1);
             // Bytes 1-4 form the total distance and bytes 5-8 the total time, each passed as four
             // bytes to BaseUtil.getUInt.
             this.totalTripDistance = BaseUtil.getUInt(array[1], array[2], array[3], array[4]);
             this.totalTripTime = BaseUtil.getUInt(array[5], array[6], array[7], array[8]);
             // Battery values are stored as signed bytes, so a raw 0x90 reads as -112 rather than
             // 144.
             this.iotBatteryValue = array[9];
             this.vehicleBatteryValue = array[10];
         }
         catch (Exception e)
         {
             throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR,"parse error in VehicleInfo2");
         }
    }

    public boolean isStandStickLockLocked() {
        return standStickLockLocked;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public int getTotalTripDistance() {
        return totalTripDistance;
    }

    public int getTotalTripTime() {
        return totalTripTime;
    }

    public int getIotBatteryValue() {
        return iotBatteryValue;
    }

    public int getVehicleBatteryValue() {
        return vehicleBatteryValue;
    }
}
