package com.Renrivo.android.icons;

import com.Renrivo.android.icons.iconify.Iconify;

/**
 * Icon names ("fa-check") given as texts of buttons and list items
 */
public class IconManager {

    private static IconManager INSTANCE;

    /**
     * Created lazily under the class lock, so two threads can't each create an instance.
     */
    public static synchronized IconManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new IconManager();
        }
        return INSTANCE;
    }

    public boolean isIcon(String name) {
        return Iconify.IconValue.find(name) != null;
    }

    /** the icon's character in the icon font; "" if unknown */
    public String getFontAwesomeIcon(String name) {
        Iconify.IconValue value = Iconify.IconValue.find(name);
        // Unknown names give "" instead of null, so the result can go straight into a text.
        return value != null ? String.valueOf(value.character()) : "";
    }
}
