/*
 * Holds one beacon record built from a JSONObject: its identity (UUID, Major, Minor), a display
 * name, an action code with its parameter, a push message and a latitude and longitude. Code in
 * this class only reads the private fields through getters and never assigns them.
 */
package com.Renrivo.android.slitte.json.beacon;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

import org.json.JSONObject;

public class JSONBeaconModel extends BaseJSONModel {

    private int ID;
    private String UUID;
    private int Major;
    private int Minor;
    private String ShowName;
    private int Action;
    private String ActionParameter;
    private String PushMessage;
    private double Latitude;
    private double Longitude;

    /**
     * Passes the JSON to BaseJSONModel and lets any exception from that constructor reach the
     * caller.
     */
    public JSONBeaconModel(JSONObject json) throws Exception {
        super(json);
    }

    public int getID() {
        return ID;
    }

    public String getUUID() {
        return UUID;
    }

    public int getMajor() {
        return Major;
    }

    public int getMinor() {
        return Minor;
    }

    public String getShowName() {
        return ShowName;
    }

    public int getAction() {
        return Action;
    }

    public String getActionParameter() {
        return ActionParameter;
    }

    public String getPushMessage() {
        return PushMessage;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }
}
