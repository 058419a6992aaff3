/*
 * Event holder carrying one flag, set at construction and reported by isScanFinished.
 */
package com.Renrivo.android.bluetooth.events;

public class OnBluetoothScanFinishedEvent
{
    private boolean scanFinished;

    public OnBluetoothScanFinishedEvent(boolean scanFinished){
        this.scanFinished = scanFinished;
    }

    public boolean isScanFinished() {
        return scanFinished;
    }
}
