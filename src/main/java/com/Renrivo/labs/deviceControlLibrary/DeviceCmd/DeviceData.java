/*
 * Base for device state that subclasses refresh from a read command's data; the scan-record hook
 * does nothing unless overridden.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

public abstract class DeviceData
{
    public abstract boolean update(BleReadCommand command) throws DeviceException;

    public void updateByScanRecord(byte[] bytes, ScanRecord scanRecord, String loggingId)
    {
    }
}
