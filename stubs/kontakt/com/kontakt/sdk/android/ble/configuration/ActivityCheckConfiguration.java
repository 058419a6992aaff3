// Stand-in for the Kontakt.io Android SDK (not served by any registry): how long a device may stay unseen.
package com.kontakt.sdk.android.ble.configuration;

public class ActivityCheckConfiguration {
    public static final ActivityCheckConfiguration DEFAULT = new ActivityCheckConfiguration(10_000L);

    private final long inactivityTimeout;

    public ActivityCheckConfiguration(long inactivityTimeout) {
        this.inactivityTimeout = inactivityTimeout;
    }

    public long getInactivityTimeout() {
        return inactivityTimeout;
    }
}
