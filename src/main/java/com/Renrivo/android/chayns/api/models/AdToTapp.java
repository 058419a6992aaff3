/*
 * Links one tapp id to one ad id; Ads keeps a list of these links.
 */
package com.Renrivo.android.chayns.api.models;

public class AdToTapp {

    private int tappId;

    private int adId;

    public int getTappId() {
        return tappId;
    }

    public int getAdId() {
        return adId;
    }
}
