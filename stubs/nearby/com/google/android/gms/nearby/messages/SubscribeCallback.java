// Stand-in for Google Play services Nearby (not served by any registry): state of a subscription.
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {
    public void onExpired() {
    }
}
