/*
 * Receives an event kind together with the device it concerns.
 */
package com.Renrivo.labs.blescanner.interfaces;

import com.Renrivo.labs.blescanner.BleDevice;
import com.Renrivo.labs.blescanner.enums.BleIntentType;

public interface BleCallback {
    public void onUpdate(BleIntentType intentType, BleDevice device);
}
