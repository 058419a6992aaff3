// Stand-in for Google Play services Nearby (not served by any registry): receives the messages (iBeacons) of a subscription.
package com.google.android.gms.nearby.messages;

/** Ignores every message unless a subclass handles it. */
public class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }

    public void onBleSignalChanged(Message message, BleSignal bleSignal) {
    }

    public void onDistanceChanged(Message message, Distance distance) {
    }
}
