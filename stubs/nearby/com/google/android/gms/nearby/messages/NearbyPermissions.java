// Stand-in for Google Play services Nearby (not served by any registry): what a messages client may use.
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    /** Bluetooth Low Energy scans. */
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
