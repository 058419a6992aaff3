// Stand-in for Google Play services Nearby (not served by any registry): options of a messages client.
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    private final int permissions;

    private MessagesOptions(int permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private int permissions = NearbyPermissions.BLE;

        public Builder setPermissions(int permissions) {
            this.permissions = permissions;
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions(permissions);
        }
    }
}
