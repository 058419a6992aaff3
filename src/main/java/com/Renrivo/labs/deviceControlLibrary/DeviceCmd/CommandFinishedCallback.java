/*
 * Defines one callback that receives a finished DeviceCommand together with its DeviceProgress, a
 * map of string-keyed values and a DeviceException.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

import java.util.Map;

public interface CommandFinishedCallback {
    void onCommandFinishedCallback(DeviceCommand finishedCommand, DeviceProgress deviceProgress, Map<String, Object> expectedDataStream, DeviceException deviceException);
}
