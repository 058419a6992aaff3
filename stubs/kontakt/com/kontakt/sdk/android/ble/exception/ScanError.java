// Stand-in for the Kontakt.io Android SDK (not served by any registry): a failed BLE scan.
package com.kontakt.sdk.android.ble.exception;

public class ScanError {
    private final String message;

    public ScanError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
