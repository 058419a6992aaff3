// Stand-in for the Kontakt.io Android SDK (not served by any registry): called once the proximity manager can scan.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
