/*
 * Carries one cached object together with its key, its cache type and the tapp filters it applies
 * to.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.manager.AppCacheManager;

import java.util.ArrayList;

public class AppCacheValue {

    // Types
    private AppCacheManager.AppCacheType type = AppCacheManager.AppCacheType.PUBLIC;

    // Values
    private String key;
    private Object object;

    // Filters
    private int tappID;
    private ArrayList<Integer> tappIDs;

    /**
     * Leaves key, object and the id list null, tappID at 0 and the type at PUBLIC.
     */
    public AppCacheValue() {

    }

    /**
     * The id list is stored as given, not copied. Afterwards only tappID has a setter.
     */
    public AppCacheValue(String key, int tappID, AppCacheManager.AppCacheType type, ArrayList<Integer> _tappIDs, Object object)
    {
        this.key = key;
        this.tappID = tappID;
        this.type = type;
        this.tappIDs = _tappIDs;
        this.object = object;
    }

    public String getKey() {
        return key;
    }

    public int getTappID() {
        return tappID;
    }

    public void setTappID(int tappID) {
        this.tappID = tappID;
    }

    public AppCacheManager.AppCacheType getType() {
        return type;
    }

    public ArrayList<Integer> getTappIDs() {
        return tappIDs;
    }

    public Object getObject() {
        return object;
    }

}
