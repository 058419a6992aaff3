/*
 * Receives only the error kind, with no detail or exception.
 */
package com.Renrivo.labs.blescanner.interfaces;

import com.Renrivo.labs.blescanner.enums.BleErrorType;

public interface BleErrorCallback {
    void onBleError(BleErrorType bleErrorType);
}
