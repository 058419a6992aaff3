package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

/**
 * Listener for a device's connection state and data changes, each reported as a DeviceProgress.
 */
public interface DeviceConnectionReceiver {
    void onConnectionStateChanged(DeviceProgress deviceProgress);

    void onDataChanged(DeviceProgress deviceProgress);
}
