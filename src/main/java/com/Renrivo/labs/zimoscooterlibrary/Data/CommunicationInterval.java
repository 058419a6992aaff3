/*
 * Carries three timing values (lock-state interval, unlock-state interval and ping time) together
 * with a flag telling whether they were parsed from a six-byte device payload or built in the app.
 * The byte constructor sets fromDevice true and the int constructor sets it false. The setters
 * change only the timing values.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class CommunicationInterval {
    private int lockStateInterval;
    private int unlockStateInterval;
    private int pingTime;      //主动发送Ping包时间间隔
    private boolean fromDevice;      //是  从机器获取时；否  手机自己设置

    public CommunicationInterval(byte[] dataBytes) throws DeviceException {
        try {
            // Each value is a two-byte unsigned field read with getUInt, at offsets 0, 2 and 4 in
            // turn.
            lockStateInterval = BaseUtil.getUInt(dataBytes[0], dataBytes[1]);
            unlockStateInterval = BaseUtil.getUInt(dataBytes[2], dataBytes[3]);
            pingTime = BaseUtil.getUInt(dataBytes[4], dataBytes[5]);
            // The flag is set only after all three reads succeed; on a short array the constructor
            // throws and no object exists.
            fromDevice = true;
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in CommunicationInterval", e);
        }
    }

    /**
     * Values are stored exactly as given, with no range check, and the object is marked as
     * app-made.
     */
    public CommunicationInterval(int lockStateInterval, int unlockStateInterval, int pingTime) {
        this.lockStateInterval = lockStateInterval;
        this.unlockStateInterval = unlockStateInterval;
        this.pingTime = pingTime;
        fromDevice = false;
    }

    /**
     * No setter touches this flag, so an object parsed from the device and then edited still
     * reports true.
     */
    public boolean isFromDevice() {
        return fromDevice;
    }

    public int getLockStateInterval() {
        return lockStateInterval;
    }

    public void setLockStateInterval(int lockStateInterval) {
        this.lockStateInterval = lockStateInterval;
    }

    public int getUnlockStateInterval() {
        return unlockStateInterval;
    }

    public void setUnlockStateInterval(int unlockStateInterval) {
        this.unlockStateInterval = unlockStateInterval;
    }

    public int getPingTime() {
        return pingTime;
    }

    public void setPingTime(int pingTime) {
        this.pingTime = pingTime;
    }
}
