// Stand-in for the Kontakt.io Android SDK (not served by any registry): why a write to a device failed.
package com.kontakt.sdk.android.ble.connection;

public enum ErrorCause {
    NOT_CONNECTED,
    NO_WRITABLE_CHARACTERISTIC,
    GATT_FAILURE
}
