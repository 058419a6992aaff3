package com.Renrivo.android.icons.iconify;

/**
 * Icon fonts: Font Awesome (solid, regular) and the Tobit "ts" font, and the icons the app names itself.
 */
public class Iconify {

    public enum FAIconStyle {
        /**
         * Declaration order is the iconStyle number that fromInt reads, so reordering changes what
         * callers get.
         */
        SOLID("fonts/fa-solid-900.ttf"),
        REGULAR("fonts/fa-regular-400.ttf"),
        FONT_TS("fonts/ts-font.ttf");

        private final String m_fontAsset;

        FAIconStyle(String fontAsset) {
            m_fontAsset = fontAsset;
        }

        public String getFontAsset() {
            return m_fontAsset;
        }

        /**
         * The iconStyle of a tapp/JS call: 0 solid, 1 regular, 2 ts; null for others
         */
        public static FAIconStyle fromInt(int value) {
            // Values outside 0..2, such as -1 or 3, give null.
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    /** icon name ("fa-eye-slash" = fa_eye_slash) and its character in the font */
    public enum IconValue {
        /**
         * Constant names must stay lowercase with underscores, because find compares the
         * normalized name with them exactly.
         */
        fa_bolt('\uf0e7'),
        fa_eye('\uf06e'),
        fa_eye_slash('\uf070'),
        fa_info('\uf129'),
        fa_lightbulb_on('\uf672'),
        fa_play('\uf04b'),
        fa_search_plus('\uf00e'),
        fa_share_alt('\uf1e0'),
        fa_star('\uf005'),
        fa_times('\uf00d'),
        fa_trash('\uf1f8'),
        fa_wifi_slash('\uf6ac'),
        ts_chayns('\ue900'),
        ts_chayns_scan('\ue901'),
        ts_fingerprint('\ue902'),
        ts_wrong('\ue903');

        private final char m_character;

        IconValue(char character) {
            m_character = character;
        }

        public char character() {
            return m_character;
        }

        /** the icon of a name like "fa-star", "fas fa-star" or "fa_star"; null if unknown */
        public static IconValue find(String name) {
            if (name == null) {
                return null;
            }
            String key = name.trim();
            // Keeps the text after the last space: "fas fa-star" becomes "fa-star", then
            // "fa_star". Without a space, lastIndexOf is -1 and the whole text is kept.
            key = key.substring(key.lastIndexOf(' ') + 1).replace('-', '_').toLowerCase();
            // An empty name gives an empty key, which matches no constant.
            for (IconValue value : values()) {
                if (value.name().equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }
}
