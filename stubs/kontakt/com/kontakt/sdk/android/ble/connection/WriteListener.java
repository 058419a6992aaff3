// Stand-in for the Kontakt.io Android SDK (not served by any registry): result of a write to a device.
package com.kontakt.sdk.android.ble.connection;

public interface WriteListener {
    void onWriteSuccess(WriteResponse response);

    void onWriteFailure(ErrorCause errorCause);

    /** What the device answered, and when. */
    class WriteResponse {
        private final long unixTimestamp;
        private final String extra;

        public WriteResponse(long unixTimestamp, String extra) {
            this.unixTimestamp = unixTimestamp;
            this.extra = extra;
        }

        public long getUnixTimestamp() {
            return unixTimestamp;
        }

        public String getExtra() {
            return extra;
        }
    }
}
