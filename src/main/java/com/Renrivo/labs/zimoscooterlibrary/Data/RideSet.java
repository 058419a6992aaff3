/*
 * Holds ride settings, either parsed from a four-byte device payload or built in the app for
 * sending. Byte 0 packs four flags and a two-bit drive mode, bytes 1 and 2 pack throttle and EBS
 * sensitivity with an auto flag, and byte 3 is the maximum speed. The fromDevice flag records
 * which constructor made the object. The setters change values but never that flag.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.DriveMode;

public class RideSet {
    private int maxSpeed;      //最高速度
    private boolean skateStartNecessary;      //加速需要滑行  true 需要 false不需要
    private DriveMode driveMode;
    private boolean cruiseEnabled;      //巡航使能
    private boolean threeGearEnable;              //三档使能判断
    private boolean forward;                  //车辆前后进
    private boolean fromDevice;      //是  从机器获取时；否  手机自己设置

    private int throttleSense;
    private boolean throttleSenseAuto;
    private int ebsSense;
    private boolean ebsSenseAuto;

    public RideSet(byte[] dataBytes) throws DeviceException {
        try {
            // The bit is inverted: when it is set, skate start is not needed, so a clear bit
            // yields true.
            skateStartNecessary = !BaseUtil.bitSet(dataBytes[0], 0);
            cruiseEnabled = BaseUtil.bitSet(dataBytes[0], 1);
            threeGearEnable = BaseUtil.bitSet(dataBytes[0], 2);
            forward = BaseUtil.bitSet(dataBytes[0], 3);
            // Mask 0x30 keeps two bits and the shift moves them down to 0–3; for a byte of 0x2A,
            // 0x2A & 0x30 = 0x20, and shifting by 4 gives mode 2 for DriveMode.parse.
            driveMode = DriveMode.parse((dataBytes[0] & 0x30) >> 4);

            // low 7 bits: sensitivity, high bit: auto flag
            throttleSense = dataBytes[1] & 0x7F;
            // For 0x85, the sensitivity is 0x85 & 0x7F = 5 and the auto flag is true; masking also
            // removes the sign that Java byte widening would add.
            throttleSenseAuto = (dataBytes[1] & 0x80) != 0;

            ebsSense = dataBytes[2] & 0x7F;
            ebsSenseAuto = (dataBytes[2] & 0x80) != 0;

            // The byte is widened without masking, so a speed byte above 127 reads as negative,
            // for example 0x96 gives -106.
            maxSpeed = (int) dataBytes[3];
            fromDevice = true;
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in RideSet");
        }
    }

    /**
     * The four sensitivity fields are not parameters here, so they stay at 0 and false until set.
     */
    public RideSet(int maxSpeed, boolean skateStartNecessary, DriveMode driveMode, boolean cruiseEnabled, boolean threeGearEnable, boolean forward) {
        this.maxSpeed = maxSpeed;
        this.skateStartNecessary = skateStartNecessary;
        this.driveMode = driveMode;
        this.cruiseEnabled = cruiseEnabled;
        this.threeGearEnable = threeGearEnable;
        this.forward = forward;
        fromDevice = false;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public boolean isSkateStartNecessary() {
        return skateStartNecessary;
    }

    public void setSkateStartNecessary(boolean skateStartNecessary) {
        this.skateStartNecessary = skateStartNecessary;
    }

    public DriveMode getDriveMode() {
        return driveMode;
    }

    public void setDriveMode(DriveMode driveMode) {
        this.driveMode = driveMode;
    }

    public boolean isCruiseEnabled() {
        return cruiseEnabled;
    }

    public void setCruiseEnabled(boolean cruiseEnabled) {
        this.cruiseEnabled = cruiseEnabled;
    }

    public boolean isThreeGearEnable() {
        return threeGearEnable;
    }

    public void setThreeGearEnable(boolean threeGearEnable) {
        this.threeGearEnable = threeGearEnable;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public int getThrottleSense() {
        return throttleSense;
    }

    public boolean isThrottleSenseAuto() {
        return throttleSenseAuto;
    }

    public void setThrottleSenseAuto(boolean throttleSenseAuto) {
        this.throttleSenseAuto = throttleSenseAuto;
    }

    public int getEbsSense() {
        return ebsSense;
    }

    public void setEbsSense(int ebsSense) {
        this.ebsSense = ebsSense;
    }

    public boolean isEbsSenseAuto() {
        return ebsSenseAuto;
    }

    public void setEbsSenseAuto(boolean ebsSenseAuto) {
        this.ebsSenseAuto = ebsSenseAuto;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }
}
