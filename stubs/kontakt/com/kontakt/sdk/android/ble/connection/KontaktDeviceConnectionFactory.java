// Stand-in for the Kontakt.io Android SDK (not served by any registry): creates a GATT connection to a beacon.
package com.kontakt.sdk.android.ble.connection;

import android.content.Context;

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

public final class KontaktDeviceConnectionFactory {
    private KontaktDeviceConnectionFactory() {
    }

    public static KontaktDeviceConnection create(Context context, RemoteBluetoothDevice device, KontaktDeviceConnection.ConnectionListener listener) {
        return new KontaktDeviceConnection(context, device, listener);
    }
}
