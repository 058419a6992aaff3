package com.Renrivo.android.slitte.json.push;

public class JsonPushAPSModel {

    private String alert;

    // -1: the push does not change the badge
    private int badge = -1;

    private String sound;

    private String category;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public int getBadge() {
        return badge;
    }

    public String getSound() {
        return sound;
    }

    public String getCategory() {
        return category;
    }
}
