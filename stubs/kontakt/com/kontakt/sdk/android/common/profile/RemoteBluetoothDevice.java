// Stand-in for the Kontakt.io Android SDK (not served by any registry): a device seen by the proximity scan.
package com.kontakt.sdk.android.common.profile;

public interface RemoteBluetoothDevice {
    String getAddress();

    /** The Kontakt unique id, null for devices that don't send one. */
    String getUniqueId();
}
