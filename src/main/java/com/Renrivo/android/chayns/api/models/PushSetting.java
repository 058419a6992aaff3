package com.Renrivo.android.chayns.api.models;

public class PushSetting {

    private int id;

    private boolean display;

    private boolean sound;

    private boolean vibration;

    /**
     * A Boolean, so an absent value stays null, while the other flags default to false.
     */
    private Boolean voice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public Boolean getVoice() {
        return voice;
    }

    /**
     * Takes a primitive, so voice can't be reset to null.
     */
    public void setVoice(boolean voice) {
        this.voice = voice;
    }
}
