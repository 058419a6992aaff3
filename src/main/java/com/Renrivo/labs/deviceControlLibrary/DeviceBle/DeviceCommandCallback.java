package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

/**
 * Receives progress updates while a device command runs.
 */
public interface DeviceCommandCallback {
    void onProgressChanged(DeviceProgress progress);
}
