/*
 * Holds one beacon record: a UUID with major and minor numbers, a geo position, a push message,
 * and an action code with a text parameter. Only getters are declared, so every value comes from
 * whatever fills the fields.
 */
package com.Renrivo.android.chayns.api.models;

public class Beacon {

    private int id;

    private int action;

    private String actionParameter;

    private int major;

    private int minor;

    private GeoPosition position;

    private String pushMessage;

    private String uuid;

    public int getId() {
        return id;
    }

    public int getAction() {
        return action;
    }

    public String getActionParameter() {
        return actionParameter;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public GeoPosition getPosition() {
        return position;
    }

    public String getPushMessage() {
        return pushMessage;
    }

    public String getUuid() {
        return uuid;
    }
}
