/*
 * Holds one log entry for upload: tag, message, optional error text, severity, device id and a
 * creation timestamp. The constructor fills in everything except the device id, which the caller
 * sets afterwards.
 */
package com.Renrivo.labs.blescanner.log;

public class LogObject {
    /**
     * Starts at 3 for every entry unless a caller overrides it.
     */
    private int deviceType = 3;
    /**
     * Severity set by LogService: 1 for info, 2 for warning, 3 for error.
     */
    private int logType;
    private String deviceId;

    private String tag;
    private String msg;
    private String errMsg;
    /**
     * Stamped with the wall-clock time in milliseconds when the entry is created, not when it is
     * sent.
     */
    private long millisTs;

    /**
     * Leaves deviceId null; LogService sets it right after construction.
     */
    public LogObject(String tag, String msg, String errMsg, int logType) {
        this.tag = tag;
        this.msg = msg;
        this.errMsg = errMsg;
        this.logType = logType;
        this.millisTs = System.currentTimeMillis();
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getLogType() {
        return logType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public long getMillisTs() {
        return millisTs;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public void setMillisTs(long millisTs) {
        this.millisTs = millisTs;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
