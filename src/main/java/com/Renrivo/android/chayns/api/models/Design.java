/*
 * Holds design settings: header bar colours, a main colour with a colour mode, background image,
 * colour and gradient, canvas blur and opacity, body and headline fonts, and a layout mode.
 * Colours stay as strings and modes stay as raw ints, and no parsing happens here.
 */
package com.Renrivo.android.chayns.api.models;

public class Design {

    private String headerBarColor;

    private String headerBarFrontColor;

    private int colorMode;

    private String color;

    private Image backgroundImage;

    private float canvasBackgroundBlur;

    /**
     * Starts at -1 when never filled, unlike the other float fields, which default to 0.
     */
    private float canvasOpacity = -1f;

    private String backgroundColor;

    private float backgroundGradient;

    private Font font;

    private Font headlineFont;

    private int layoutMode;

    public String getHeaderBarColor() {
        return headerBarColor;
    }

    public String getHeaderBarFrontColor() {
        return headerBarFrontColor;
    }

    public int getColorMode() {
        return colorMode;
    }

    public String getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Returns the headlineFont field, even though the getter name is spelled differently.
     */
    public Font getHeaderlineFont() {
        return headlineFont;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    public float getCanvasBackgroundBlur() {
        return canvasBackgroundBlur;
    }

    public float getCanvasOpacity() {
        return canvasOpacity;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public float getBackgroundGradient() {
        return backgroundGradient;
    }
}
