/*
 * Holds one site-id string with no getter, so it is readable only through reflection.
 */
package com.Renrivo.android.chayns.calls.data;

public class DavidServerResponse {
    private String davidSiteId = null;

    public DavidServerResponse(String davidSiteId) {
        this.davidSiteId = davidSiteId;
    }
}
