// Stand-in for Google Play services Nearby (not served by any registry): how messages are found.
package com.google.android.gms.nearby.messages;

public class Strategy {
    /** Bluetooth Low Energy scans only (the one way this stand-in finds messages). */
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
