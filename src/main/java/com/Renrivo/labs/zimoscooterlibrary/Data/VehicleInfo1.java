/*
 * Decodes a vehicle status payload of at least 12 bytes into flags, trip counters, temperatures
 * and an EcuStatus. Every field is read once in the constructor and then exposed through getters.
 * Any exception while reading, such as from a short or null array, is rethrown as a
 * DeviceException with PARSE_DATA_ERROR.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.zimoscooterlibrary.Data.Enum.EcuStatus;

public class VehicleInfo1 {
    private boolean lightsOn;
    private boolean buzzerOn;
    private boolean controllerCheck;
    private boolean iotCheck;
    private boolean batteryCheck;
    private boolean onSide;
    private boolean eabsBrakeActivated;
    private boolean kickstandLiftedUp;
    private int tripTime;
    private int tripDistance;
    private int speed;
    private int ecuTemp;
    private int motorTemp;
    private EcuStatus ecuStatus;

    public VehicleInfo1(byte[] array) throws DeviceException {

       try {

           // Byte 0 is a bit field: bit positions 0 through 7, as BaseUtil.bitSet numbers them,
           // give the eight flags in declaration order.
           this.lightsOn = BaseUtil.bitSet(array[0],0);
           this.buzzerOn = BaseUtil.bitSet(array[0],1);
           this.controllerCheck = BaseUtil.bitSet(array[0],2);
           this.iotCheck = BaseUtil.bitSet(array[0],3);
           this.batteryCheck = BaseUtil.bitSet(array[0],4);
           this.onSide = BaseUtil.bitSet(array[0],5);
           this.eabsBrakeActivated = BaseUtil.bitSet(array[0],6);
           this.kickstandLiftedUp = BaseUtil.bitSet(array[0],7);

           // Trip time spans four bytes, 1 to 4, the widest field in this payload. Distance and
           // speed each take the two bytes that follow.
           this.tripTime = BaseUtil.getUInt(array[1],array[2],array[3],array[4]);

           this.tripDistance = BaseUtil.getUInt(array[5],array[6]);

           this.speed = BaseUtil.getUInt(array[7],array[8]);
           // Temperatures are single signed bytes, so each ranges from -128 to 127; a raw 0xF6
           // gives -10.
           this.ecuTemp = array[9];
           this.motorTemp = array[10];
           // The byte widens to a signed int before the lookup, so a raw 0x85 becomes -123 and
           // parse returns UNKNOWN.
           this.ecuStatus = EcuStatus.parse(array[11]);

       }catch (Exception e){
           throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR,"parse error in VehicleInfo1");
       }

    }

    public boolean isLightsOn() {
        return lightsOn;
    }

    public boolean isBuzzerOn() {
        return buzzerOn;
    }

    public boolean isControllerCheck() {
        return controllerCheck;
    }

    public boolean isIotCheck() {
        return iotCheck;
    }

    public boolean isBatteryCheck() {
        return batteryCheck;
    }

    public boolean isOnSide() {
        return onSide;
    }

    public boolean isEabsBrakeActivated() {
        return eabsBrakeActivated;
    }

    public boolean isKickstandLiftedUp() {
        return kickstandLiftedUp;
    }

    public int getTripTime() {
        return tripTime;
    }

    public int getTripDistance() {
        return tripDistance;
    }

    public int getSpeed() {
        return speed;
    }

    public int getEcuTemp() {
        return ecuTemp;
    }

    public int getMotorTemp() {
        return motorTemp;
    }

    public EcuStatus getEcuStatus() {
        return ecuStatus;
    }
}
