/*
 * Groups the ad list, a separate start ad and the ad-to-tapp links; only getters are declared, so
 * each value comes from whatever fills the fields.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

public class Ads {

    private ArrayList<Ad> ads;
    private Ad startAd;
    private ArrayList<AdToTapp> tapps;

    public Ad getStartAd() {
        return startAd;
    }

    public ArrayList<Ad> getAds() {
        return ads;
    }

    public ArrayList<AdToTapp> getTapps() {
        return tapps;
    }
}
