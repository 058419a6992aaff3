/*
 * Wrapper around the list of tapp stats entries. getTapps creates the list when absent, and a list
 * passed to the constructor is used directly.
 */
package com.Renrivo.android.log.sdk.logModels;

import java.util.ArrayList;

public class StatsCollection {

    private ArrayList<TappStatsLogModel> tapp;

    public StatsCollection() {
    }

    public StatsCollection(ArrayList<TappStatsLogModel> tapps) {
        this.tapp = tapps;
    }

    public ArrayList<TappStatsLogModel> getTapps() {
        if (tapp == null) {
            tapp = new ArrayList<TappStatsLogModel>();
        }
        return tapp;
    }
}
