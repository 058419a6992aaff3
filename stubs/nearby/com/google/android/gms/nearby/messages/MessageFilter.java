// Stand-in for Google Play services Nearby (not served by any registry): which iBeacons a subscription receives.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    private final List<Object[]> iBeaconIds;

    private MessageFilter(List<Object[]> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    boolean matches(IBeaconId id) {
        for (Object[] entry : iBeaconIds) {
            if (entry[0].equals(id.getProximityUuid())
                    && (entry[1] == null || ((Short) entry[1] & 0xFFFF) == id.getMajor())
                    && (entry[2] == null || ((Short) entry[2] & 0xFFFF) == id.getMinor())) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final List<Object[]> iBeaconIds = new ArrayList<>();

        /** iBeacons of this proximity UUID; a null major or minor matches any. */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(new Object[]{proximityUuid, major, minor});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(iBeaconIds);
        }
    }
}
