/*
 * Request body that pairs a device token with its platform and a force flag. The two-argument
 * constructor always leaves force false.
 */
package com.Renrivo.android.chayns.api.models.request;

public class DeviceTokenRequest {

    private String deviceToken;
    private String platform;
    private boolean force;


    public DeviceTokenRequest(String deviceToken, String platform) {
        this.deviceToken = deviceToken;
        this.platform = platform;
        this.force = false;
    }

    public DeviceTokenRequest(String deviceToken, String platform, boolean force) {
        this.deviceToken = deviceToken;
        this.platform = platform;
        this.force = force;
    }
}
