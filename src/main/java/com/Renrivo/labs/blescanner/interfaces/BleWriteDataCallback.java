package com.Renrivo.labs.blescanner.interfaces;

import com.Renrivo.labs.blescanner.enums.BleSendResultType;

/**
 * Receives the result of one BLE write as a BleSendResultType.
 */
public interface BleWriteDataCallback {
    void onSendResult(BleSendResultType bleSendResultType);
}
