package com.Renrivo.android.slitte.events;

/**
 * Show or hide the players play/pause button
 */
public class OnShowPlayPauseButton {


    private boolean mValue;

    /**
     * The flag is fixed at construction.
     */
    public OnShowPlayPauseButton(boolean value) {
        mValue = value;
    }

    public boolean isShowing() {
        return mValue;
    }
}
