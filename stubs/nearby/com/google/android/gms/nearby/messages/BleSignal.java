// Stand-in for Google Play services Nearby (not served by any registry): signal of the last sighting of a message.
package com.google.android.gms.nearby.messages;

public class BleSignal {
    private final int rssi;
    private final int txPower;

    BleSignal(int rssi, int txPower) {
        this.rssi = rssi;
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        return "BleSignal(rssi=" + rssi + ", txPower=" + txPower + ")";
    }
}
