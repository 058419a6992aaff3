package com.Renrivo.android.slitte.events;

/**
 * Starten des "Mein Chayns Kanal Promt".
 */
public class OnShowMyChaynsPushNotification {

    /**
     * The site ID is stored as given, null included.
     */
    public OnShowMyChaynsPushNotification(String siteID) {
        this.siteId = siteID;
    }

    final String siteId;

    public String getSiteId() {
        return siteId;
    }
}
