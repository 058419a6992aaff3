/*
 * Refers to a font by id and name, and adds a TYPE enum that gives ten typefaces fixed codes from
 * 1 to 10. Nothing here links the id to a TYPE. getValue returns a constant's code, so LATO gives
 * 3.
 */
package com.Renrivo.android.chayns.api.models;

public class Font {
    private int id;
    private String name;

    public enum TYPE {
        ROBOTO_LIGHT(1),
        OPEN_SANS(2),
        LATO(3),
        SOURCE_SANS_PRO(4),
        UBUNTU(5),
        CABIN(6),
        MERRIWEATHER(7),
        NOTO(8),
        PT_SERIF(9),
        DROID_SERIF(10);

        private int value;

        TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
