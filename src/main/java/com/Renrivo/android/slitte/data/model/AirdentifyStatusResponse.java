/*
 * Holds the active flag and the range read from a JSON status object; the constructor throws if
 * either key is missing or has the wrong type.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

public class AirdentifyStatusResponse {

    private boolean active;
    private int range;

    public AirdentifyStatusResponse(JSONObject _object) throws Exception {

        active = _object.getBoolean("active");
        range = _object.getInt("range");
    }

    public boolean getActive() {
        return active;
    }

    public int getRange() {
        return range;
    }

}
