/*
 * Re-runs the manager's smart client server check at its current serverIndex.
 */
package com.Renrivo.android.slitte.manager

class SmartClientRetryRunnable(private val callback: SmartClientServerCallback) : Runnable {
    override fun run() {
        callback.manager.checkSmartClientServer()
    }
}
