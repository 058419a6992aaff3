/*
 * Holds one snapshot of a command's progress for a module: the progress type, current action, scan
 * results, device, key and any error. Gson writes it with the @SerializedName keys, either
 * compactly through getDeviceProgressAsString or pretty-printed under a log key through
 * getLogData.
 */
package com.renrivo.labs.deviceControlLibrary;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.utilities.logger.LogData;

import java.util.List;

/**
 * Progress state of a device command, passed on to the DeviceControlApp.
 */
public class DeviceProgress {

    private static final String TAG = BaseUtil.createTag(DeviceProgress.class);

    @SerializedName("moduleType")
    private ModuleType moduleType;
    @SerializedName("progressType")
    private ProgressType progressType;
    @SerializedName("currentAction")
    private DeviceAction currentAction;
    /**
     * Set only in the constructor and has no setter. The list passed in is stored by reference.
     */
    @SerializedName("scanResult")
    private final List<Device> scanResult;
    @SerializedName("device")
    private Device device;
    @SerializedName("key")
    private DeviceKey key;
    @SerializedName("deviceException")
    private DeviceException deviceException;

    /**
     * Stores every argument as given, with no null checks, so any field may be null.
     */
    public DeviceProgress(ModuleType moduleType, ProgressType progressType, DeviceAction currentAction, List<Device> scanResult, Device device, DeviceKey key, DeviceException deviceException) {
        this.moduleType = moduleType;
        this.progressType = progressType;
        this.currentAction = currentAction;
        this.scanResult = scanResult;
        this.device = device;
        this.key = key;
        this.deviceException = deviceException;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public List<Device> getScanResult() {
        return scanResult;
    }

    public DeviceException getDeviceException() {
        return deviceException;
    }

    public void setDeviceException(DeviceException deviceException) {
        this.deviceException = deviceException;
    }

    public String getDeviceProgressAsString() {
        // Serializes through the shared BaseUtil.gson instance, so the output follows that
        // instance's configuration.
        return BaseUtil.gson.toJson(this);
    }

    public DeviceAction getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(DeviceAction currentAction) {
        this.currentAction = currentAction;
    }

    public
    LogData getLogData() {
        LogData logData = new LogData();
        // Holds the same data as getDeviceProgressAsString, but pretty-printed and placed under
        // the device_progress key for logging.
        logData.add("device_progress", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public DeviceKey getKey() {
        return key;
    }

    public void setKey(DeviceKey key) {
        this.key = key;
    }
}
