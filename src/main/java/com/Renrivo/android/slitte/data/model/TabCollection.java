/*
 * Flattens tab lists into one list for display. Both methods first add the children of every entry
 * that has children, then every entry that has none, so a parent with children never appears
 * itself. For example A with children a1 and a2, followed by B, gives a1, a2, B. fromTapps does
 * the same for API tapps, wrapping each one in a new Tab. Any exception is caught and the entries
 * added so far are returned.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.annimon.stream.Stream;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class TabCollection {

    private final String TAG = TabCollection.class.getName();

    public ArrayList<Tab> fromTabs(ArrayList<Tab> tabs) {
        ArrayList<Tab> result = new ArrayList<>();

        try {
            Stream.of(tabs)
                    .filter(i -> i.getChilds() != null && i.getChilds().size() > 0)
                    .forEach(tab -> {
                        for (Tab tab1 : tab.getChilds()) {
                            Log.v(TAG, "ChildTab", new LogData().add("childTabName", tab1.getName()));
                        }
                        result.addAll(tab.getChilds());
                    });

            // Runs after the first pass, so childless tabs always follow every child tab in the
            // result.
            Stream.of(tabs)
                    .filter(i -> i.getChilds() == null || i.getChilds().size() <= 0)
                    .forEach(tab -> {
                        Log.v(TAG, "Tab", new LogData().add("tabName", tab.getName()));
                        result.add(tab);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<Tab> fromTapps(ArrayList<Tapp> tapps) {
        ArrayList<Tab> result = new ArrayList<>();

        try {
            Stream.of(tapps)
                    .filter(i -> i.getTapps() != null && i.getTapps().size() > 0)
                    .forEach(tab -> {
                        for (Tapp tab1 : tab.getTapps()) {
                            Log.v(TAG, "ChildTab", new LogData().add("childTabName", tab1.getShowName()));
                            result.add(new Tab(tab1));
                        }
                    });

            Stream.of(tapps)
                    .filter(i -> i.getTapps() == null || i.getTapps().size() <= 0)
                    .forEach(tab -> {
                        Log.v(TAG, "Tab", new LogData().add("tabName", tab.getShowName()));
                        result.add(new Tab(tab));
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
