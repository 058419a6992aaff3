/*
 * Stores the view mode as a raw int, which starts at TITLE_IMAGE's ordinal 0, and maps it to the
 * ViewModes enum when read.
 */
package com.Renrivo.android.chayns.api.models;

public class LayoutOptions {

    public enum ViewModes {
        TITLE_IMAGE,
        NORMAL,
        EXCLUSIVE
    }

    protected int viewMode = ViewModes.TITLE_IMAGE.ordinal();

    /**
     * Codes 0 to 2 map by ordinal, so 1 gives NORMAL; 3 or higher falls back to TITLE_IMAGE.
     */
    public ViewModes getViewMode() {
        ViewModes return_mode = ViewModes.TITLE_IMAGE;

        if (viewMode < ViewModes.values().length) {
            return_mode = ViewModes.values()[viewMode];
        }

        return return_mode;
    }
}
