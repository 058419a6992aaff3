/*
 * Holds the timing, scan, match, queue and authentication settings that steer a device command,
 * plus a few extra connection options that are not part of the @Expose set. The constructors store
 * every value as given without checks, so isValid() is the way to confirm the five positive-only
 * limits afterwards. The timeout and queue-size setters accept only positive values, and the mode
 * setters accept only non-null values; a rejected value leaves the old one in place and logs a
 * warning. getLogData() bundles the object as pretty JSON for logging.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.annotations.Expose;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

public class DeviceCommandSettings
{
    /**
     * Log tag shared by every setter's debug and warning messages.
     */
    private static final String TAG = BaseUtil.createTag(DeviceCommandSettings.class);

    @Expose
    private int authenticateTimeoutMs;
    @Expose
    private int scanTimeoutMs;
    @Expose
    private int connectTimeoutMs;
    @Expose
    private int actionTimeoutMs;
    @Expose
    private int actionPauseMs;
    @Expose
    private BleScanMode scanMode;
    @Expose
    private BleMatchMode matchMode;
    @Expose
    private int maxCommandQueueSize;
    @Expose
    private boolean forceAuthentificationRequest;
    /**
     * Marked transient, which Gson skips by default, so these never appear in the JSON built from
     * this object.
     */
    private transient int delayedEnableNotification;
    private transient boolean forceRecreateConnection = false;
    /**
     * -1 is the starting value until setRecreateConnectionDelay or setRecreateConnectionCount is
     * called; neither setter checks its argument.
     */
    private transient int recreateConnectionDelay = -1;
    private transient int recreateConnectionCount = -1;
    private transient boolean refreshFoundDevices = false;

    /**
     * Nothing is validated here, so zero or negative timeouts can get in this way;
     * delayedEnableNotification starts at 0.
     */
    public DeviceCommandSettings(int authenticateTimeoutMs, int scanTimeoutMs, int connectTimeoutMs, int actionTimeoutMs, int actionPauseMs, BleScanMode scanMode, BleMatchMode matchMode, int maxCommandQueueSize, boolean forceAuthentificationRequest)
    {
        this.authenticateTimeoutMs = authenticateTimeoutMs;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.actionTimeoutMs = actionTimeoutMs;
        this.actionPauseMs = actionPauseMs;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.maxCommandQueueSize = maxCommandQueueSize;
        this.forceAuthentificationRequest = forceAuthentificationRequest;
        delayedEnableNotification = 0;
    }

    /**
     * Same as the constructor above, but delayedEnableNotification is taken from the caller
     * instead of defaulting to 0.
     */
    public DeviceCommandSettings(int authenticateTimeoutMs, int scanTimeoutMs, int connectTimeoutMs, int actionTimeoutMs, int actionPauseMs, BleScanMode scanMode, BleMatchMode matchMode, int maxCommandQueueSize, boolean forceAuthentificationRequest, int delayedEnableNotification)
    {
        this.authenticateTimeoutMs = authenticateTimeoutMs;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.actionTimeoutMs = actionTimeoutMs;
        this.actionPauseMs = actionPauseMs;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.maxCommandQueueSize = maxCommandQueueSize;
        this.forceAuthentificationRequest = forceAuthentificationRequest;
        this.delayedEnableNotification = delayedEnableNotification;
    }

    public int getScanTimeoutMs()
    {
        return scanTimeoutMs;
    }

    /**
     * Only values above zero are applied; for example setScanTimeoutMs(0) keeps the previous
     * timeout and only logs a warning.
     */
    public void setScanTimeoutMs(int scanTimeoutMs)
    {
        if (scanTimeoutMs > 0)
        {
            this.scanTimeoutMs = scanTimeoutMs;
            LogUtil.d(TAG, "setScanTimeoutMs: " + scanTimeoutMs);
        }
        else
        {
            LogUtil.w(TAG, "setScanTimeoutMs, invalid value: " + scanTimeoutMs);
        }
    }

    public int getActionTimeoutMs()
    {
        return actionTimeoutMs;
    }

    /**
     * Follows the same positive-only rule as the scan timeout: a zero or negative value is logged
     * and dropped.
     */
    public void setActionTimeoutMs(int actionTimeoutMs)
    {
        if (actionTimeoutMs > 0)
        {
            this.actionTimeoutMs = actionTimeoutMs;
            LogUtil.d(TAG, "setActionTimeoutMs: " + actionTimeoutMs);
        }
        else
        {
            LogUtil.w(TAG, "setActionTimeoutMs, invalid value: " + actionTimeoutMs);
        }
    }

    public BleMatchMode getMatchMode()
    {
        return matchMode;
    }

    /**
     * A null mode is refused, so once a non-null mode is set it can't be cleared through this
     * setter.
     */
    public void setMatchMode(BleMatchMode matchMode)
    {
        if (matchMode != null)
        {
            this.matchMode = matchMode;
            LogUtil.d(TAG, "setMatchMode: " + matchMode.toString());
        }
        else
        {
            LogUtil.w(TAG, "setMatchMode, invalid value: null");
        }
    }

    public BleScanMode getScanMode()
    {
        return scanMode;
    }

    /**
     * Like setMatchMode, a null argument is logged and ignored, leaving the current scan mode.
     */
    public void setScanMode(BleScanMode scanMode)
    {
        if (scanMode != null)
        {
            this.scanMode = scanMode;
            LogUtil.d(TAG, "setScanMode: " + scanMode.toString());
        }
        else
        {
            LogUtil.w(TAG, "setScanMode, invalid value: null");
        }
    }

    public int getConnectTimeoutMs()
    {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs)
    {
        if (connectTimeoutMs > 0)
        {
            this.connectTimeoutMs = connectTimeoutMs;
            LogUtil.d(TAG, "setConnectTimeoutMs: " + connectTimeoutMs);
        }
        else
        {
            LogUtil.w(TAG, "setConnectTimeoutMs, invalid value: " + connectTimeoutMs);
        }
    }

    public int getMaxCommandQueueSize()
    {
        return maxCommandQueueSize;
    }

    /**
     * A queue limit of 0 or less is rejected, which keeps isValid() true if it was true before.
     */
    public void setMaxCommandQueueSize(int maxCommandQueueSize)
    {
        if (maxCommandQueueSize > 0)
        {
            this.maxCommandQueueSize = maxCommandQueueSize;
            LogUtil.d(TAG, "setMaxCommandQueueSize: " + maxCommandQueueSize);
        }
        else
        {
            LogUtil.w(TAG, "setMaxCommandQueueSize, invalid value: " + maxCommandQueueSize);
        }
    }

    public int getAuthenticateTimeoutMs()
    {
        return authenticateTimeoutMs;
    }

    public void setAuthenticateTimeoutMs(int authenticateTimeoutMs)
    {
        if (authenticateTimeoutMs > 0)
        {
            this.authenticateTimeoutMs = authenticateTimeoutMs;
            LogUtil.d(TAG, "setAuthenticateTimeoutMs: " + authenticateTimeoutMs);
        }
        else
        {
            LogUtil.w(TAG, "setAuthenticateTimeoutMs, invalid value: " + authenticateTimeoutMs);
        }
    }

    public boolean isForceAuthentificationRequest()
    {
        return forceAuthentificationRequest;
    }

    /**
     * Any boolean is accepted; the call is only logged.
     */
    public void setForceAuthentificationRequest(boolean forceAuthentificationRequest)
    {
        this.forceAuthentificationRequest = forceAuthentificationRequest;
        LogUtil.d(TAG, "setForceAuthentificationRequest: " + forceAuthentificationRequest);
    }

    /**
     * Serialises the whole object to pretty JSON and stores it under the key "command_settings".
     */
    public LogData getLogData()
    {
        LogData ret = new LogData();
        ret.add("command_settings", BaseUtil.toPrettyJson(this));
        return ret;
    }

    /**
     * Checks only the four timeouts and the queue size; actionPauseMs, delayedEnableNotification
     * and the reconnection options may be zero or negative and still pass.
     */
    public boolean isValid()
    {
        return authenticateTimeoutMs > 0 && scanTimeoutMs > 0 && connectTimeoutMs > 0 && actionTimeoutMs > 0 && maxCommandQueueSize > 0;
    }

    public int getActionPauseMs()
    {
        return actionPauseMs;
    }

    /**
     * Unlike the timeout setters, this stores any value without a check and without logging.
     */
    public void setActionPauseMs(int actionPauseMs)
    {
        this.actionPauseMs = actionPauseMs;
    }

    public int getDelayedEnableNotification()
    {
        return delayedEnableNotification;
    }

    /**
     * Stored as given; the first constructor sets it to 0.
     */
    public void setDelayedEnableNotification(int delayedEnableNotification)
    {
        this.delayedEnableNotification = delayedEnableNotification;
    }

    public boolean isForceRecreateConnection()
    {
        return forceRecreateConnection;
    }

    public void setForceRecreateConnection(boolean forceRecreateConnection)
    {
        this.forceRecreateConnection = forceRecreateConnection;
    }

    public int getRecreateConnectionDelay()
    {
        return recreateConnectionDelay;
    }

    public int getRecreateConnectionCount()
    {
        return recreateConnectionCount;
    }

    public void setRecreateConnectionCount(int recreateConnectionCount)
    {
        this.recreateConnectionCount = recreateConnectionCount;
    }

    public void setRecreateConnectionDelay(int recreateConnectionDelay)
    {
        this.recreateConnectionDelay = recreateConnectionDelay;
    }

    public boolean isRefreshFoundDevices()
    {
        return refreshFoundDevices;
    }

    public void setRefreshFoundDevices(boolean refreshFoundDevices)
    {
        this.refreshFoundDevices = refreshFoundDevices;
    }
}
