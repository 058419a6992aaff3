// Stand-in for the Kontakt.io Android SDK (not served by any registry): the region an iBeacon was found in.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public class IBeaconRegion {
    /** Every iBeacon, whatever its proximity UUID. */
    public static final IBeaconRegion EVERYWHERE = new IBeaconRegion(null);

    private final UUID proximity;

    public IBeaconRegion(UUID proximity) {
        this.proximity = proximity;
    }

    public UUID getProximity() {
        return proximity;
    }
}
