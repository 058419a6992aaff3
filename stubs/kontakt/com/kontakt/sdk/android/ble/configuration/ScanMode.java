// Stand-in for the Kontakt.io Android SDK (not served by any registry): scan mode of the proximity scan.
package com.kontakt.sdk.android.ble.configuration;

import android.bluetooth.le.ScanSettings;

public enum ScanMode {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int androidScanMode;

    ScanMode(int androidScanMode) {
        this.androidScanMode = androidScanMode;
    }

    public int getAndroidScanMode() {
        return androidScanMode;
    }
}
