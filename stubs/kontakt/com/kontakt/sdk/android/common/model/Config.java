// Stand-in for the Kontakt.io Android SDK (not served by any registry): a device configuration of the Kontakt cloud.
package com.kontakt.sdk.android.common.model;

public class Config {
    private final String uniqueId;
    private final String secureRequest;
    private String secureResponse;
    private long secureResponseTime;

    public Config(String uniqueId, String secureRequest) {
        this.uniqueId = uniqueId;
        this.secureRequest = secureRequest;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** The encrypted request that is written to the device. */
    public String getSecureRequest() {
        return secureRequest;
    }

    /** Keeps the device's answer, to be sent back to the cloud. */
    public void applySecureResponse(String response, long unixTimestamp) {
        this.secureResponse = response;
        this.secureResponseTime = unixTimestamp;
    }

    public String getSecureResponse() {
        return secureResponse;
    }

    public long getSecureResponseTime() {
        return secureResponseTime;
    }
}
