/*
 * Decodes a ten-byte extended battery payload into capacity and cycle counters, sixteen protection
 * and warning flags, and a charging time. Bytes 0–1 and 2–3 are two-byte unsigned counters, byte 4
 * carries the voltage, current and charge/discharge flags, byte 5 carries the temperature flags,
 * and bytes 6–9 form one four-byte unsigned charging time. All values are set once in the
 * constructor and exposed only through getters. This charging flag is read independently of the
 * one in BatInfo1, from a different payload and bit position.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class BatInfo2 {
    private int remainingCapacity;  //剩余容量
    private int cycleCount;  //循环次数
    private boolean undervoltageProtect;  // 欠压保护
    private boolean undervoltageWarning;  // 欠压警告
    private boolean overvoltageProtect;  // 过压保护
    private boolean overvoltageWarning;  // 过压警告
    private boolean dischargingOverCurrent;  // 放电过流
    private boolean discharging;  // 放电中
    private boolean chargingOverCurrent;  // 充电过流
    private boolean charging;  // 充电中
    private boolean dischargeLowTempProtect;  // 放电低温保护
    private boolean dischargeLowTempWarning;  // 放电低温警告
    private boolean dischargeOverTempProtect;  // 放电高温保护
    private boolean dischargeOverTempWarning;  // 放电高温警告
    private boolean chargeLowTempProtect;  // 充电低温保护
    private boolean chargeLowTempWarning;  // 充电低温警告
    private boolean chargeOverTempProtect;  // 充电高温保护
    private boolean chargeOverTempWarning;  // 充电高温警告
    private int chargingTime;

    public BatInfo2(byte[] dataBytes) throws DeviceException {
        try {
            // Each counter combines two bytes through BaseUtil.getUInt, so neither can come out
            // negative the way a single widened byte can.
            remainingCapacity = BaseUtil.getUInt(dataBytes[0], dataBytes[1]);
            cycleCount = BaseUtil.getUInt(dataBytes[2], dataBytes[3]);

            // All eight positions 0 through 7 of byte 4 are used, in contrast to BatInfo1, which
            // reads only positions 1 through 6 of its status byte.
            undervoltageProtect = BaseUtil.bitSet(dataBytes[4], 0);
            undervoltageWarning = BaseUtil.bitSet(dataBytes[4], 1);
            overvoltageProtect = BaseUtil.bitSet(dataBytes[4], 2);
            overvoltageWarning = BaseUtil.bitSet(dataBytes[4], 3);
            dischargingOverCurrent = BaseUtil.bitSet(dataBytes[4], 4);
            discharging = BaseUtil.bitSet(dataBytes[4], 5);
            chargingOverCurrent = BaseUtil.bitSet(dataBytes[4], 6);
            charging = BaseUtil.bitSet(dataBytes[4], 7);

            // Byte 5 is split by temperature condition: positions 0–3 cover discharging (low then
            // high, protect then warning) and 4–7 repeat the same pattern for charging.
            dischargeLowTempProtect = BaseUtil.bitSet(dataBytes[5], 0);
            dischargeLowTempWarning = BaseUtil.bitSet(dataBytes[5], 1);
            dischargeOverTempProtect = BaseUtil.bitSet(dataBytes[5], 2);
            dischargeOverTempWarning = BaseUtil.bitSet(dataBytes[5], 3);
            chargeLowTempProtect = BaseUtil.bitSet(dataBytes[5], 4);
            chargeLowTempWarning = BaseUtil.bitSet(dataBytes[5], 5);
            chargeOverTempProtect = BaseUtil.bitSet(dataBytes[5], 6);
            chargeOverTempWarning = BaseUtil.bitSet(dataBytes[5], 7);

            // This is the only four-byte field, so the payload must reach index 9; a nine-byte
            // array fails here after every flag has already been set.
            chargingTime = BaseUtil.getUInt(dataBytes[6], dataBytes[7], dataBytes[8], dataBytes[9]);
        } catch (Exception e) {
            // The original exception is passed on as the cause, so the index or null error stays
            // visible in the stack trace.
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in BatInfo2", e);
        }
    }

    public int getRemainingCapacity() {
        return remainingCapacity;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public boolean isUndervoltageProtect() {
        return undervoltageProtect;
    }

    public boolean isUndervoltageWarning() {
        return undervoltageWarning;
    }

    public boolean isOvervoltageProtect() {
        return overvoltageProtect;
    }

    public boolean isOvervoltageWarning() {
        return overvoltageWarning;
    }

    public boolean isDischargingOverCurrent() {
        return dischargingOverCurrent;
    }

    public boolean isDischarging() {
        return discharging;
    }

    public boolean isChargingOverCurrent() {
        return chargingOverCurrent;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isDischargeLowTempProtect() {
        return dischargeLowTempProtect;
    }

    public boolean isDischargeLowTempWarning() {
        return dischargeLowTempWarning;
    }

    public boolean isDischargeOverTempProtect() {
        return dischargeOverTempProtect;
    }

    public boolean isDischargeOverTempWarning() {
        return dischargeOverTempWarning;
    }

    public boolean isChargeLowTempProtect() {
        return chargeLowTempProtect;
    }

    public boolean isChargeLowTempWarning() {
        return chargeLowTempWarning;
    }

    public boolean isChargeOverTempProtect() {
        return chargeOverTempProtect;
    }

    public boolean isChargeOverTempWarning() {
        return chargeOverTempWarning;
    }

    public int getChargingTime() {
        return chargingTime;
    }
}
