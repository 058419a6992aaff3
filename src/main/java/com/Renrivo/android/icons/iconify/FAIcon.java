package com.Renrivo.android.icons.iconify;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon of the icon fonts with the styles it exists in (the first is its default)
 */
public class FAIcon {

    private final Iconify.IconValue m_value;
    private final List<Iconify.FAIconStyle> m_styles = new ArrayList<>();

    public FAIcon(Iconify.IconValue value) {
        m_value = value;
        // Names starting with "ts_" exist only in the FONT_TS font. All others exist in SOLID and
        // REGULAR, with SOLID first so it is the default.
        if (value.name().startsWith("ts_")) {
            m_styles.add(Iconify.FAIconStyle.FONT_TS);
        } else {
            m_styles.add(Iconify.FAIconStyle.SOLID);
            m_styles.add(Iconify.FAIconStyle.REGULAR);
        }
    }

    public char getCharacter() {
        return m_value.character();
    }

    public List<Iconify.FAIconStyle> getStyles() {
        return m_styles;
    }

    /** the style to draw with: the wanted one if the icon has it, else its default */
    public Iconify.FAIconStyle getStyle(Iconify.FAIconStyle wanted) {
        // A null or unsupported style falls back to the first entry. For example, REGULAR on a ts_
        // icon gives FONT_TS.
        return wanted != null && m_styles.contains(wanted) ? wanted : m_styles.get(0);
    }
}
