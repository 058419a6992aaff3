/*
 * Decodes a five-byte alarm payload into an on flag, a beep time and an alarm mode, which are
 * fixed once the object is built.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class Alarm {
    private boolean alarmOn;
    private int beepTime;
    private int alarmMode;

    public Alarm(byte[] dataBytes) throws DeviceException {
        try {
            // Only the exact byte value 1 means on; 0, 2 or any other value gives false. A null
            // array or one shorter than five bytes fails here or below and surfaces as a
            // PARSE_DATA_ERROR DeviceException.
            alarmOn = dataBytes[0] == 1;
            beepTime = BaseUtil.getUInt(dataBytes[1], dataBytes[2]);
            alarmMode = BaseUtil.getUInt(dataBytes[3], dataBytes[4]);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in Alarm");
        }
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public int getBeepTime() {
        return beepTime;
    }

    public int getAlarmMode() {
        return alarmMode;
    }
}
