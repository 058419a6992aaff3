/*
 * Signals that a queued command is ready, or why it failed.
 */
package com.Renrivo.labs.blescanner.interfaces;

import com.Renrivo.labs.blescanner.enums.BleSendResultType;

public interface BleCommandQueueCallback {
    public void onCommandReady();
    public void onCommandError(final BleSendResultType bleSendResultType);
}
