package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Finds the icons by name and draws them
 */
public class FAIconManager {

    private static FAIconManager INSTANCE;
    private static final HashMap<Iconify.FAIconStyle, Typeface> m_typefaces = new HashMap<>();

    private FAIconManager() {
    }

    /**
     * Created once, lazily, under the class lock.
     */
    public static synchronized FAIconManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FAIconManager();
        }
        return INSTANCE;
    }

    /** the icon of a name like "fa-star"; null if the fonts don't have it */
    public FAIcon getFAIcon(String name) {
        Iconify.IconValue value = Iconify.IconValue.find(name);
        return value != null ? new FAIcon(value) : null;
    }

    /** the icon's character, the text of an IconTextView; "" if unknown */
    public String getFormattedName(String name) {
        FAIcon icon = getFAIcon(name);
        return icon != null ? String.valueOf(icon.getCharacter()) : "";
    }

    public Drawable getIconDrawable(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height, int color, boolean shadow, int padding) {
        // Size -1 leaves the intrinsic size unset, so the bounds set below decide the drawn size.
        IconDrawable drawable = new IconDrawable(context, icon, -1, style).color(color).padding(padding);
        if (shadow) {
            drawable.shadow();
        }
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public Bitmap getBitmap(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height, int color, boolean shadow, int padding) {
        // ARGB_8888 keeps the area around the glyph transparent.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        getIconDrawable(context, icon, style, width, height, color, shadow, padding).draw(new Canvas(bitmap));
        return bitmap;
    }

    /** the font of a style (from the app's assets; the default font if it isn't there) */
    public static synchronized Typeface getTypeface(Context context, Iconify.FAIconStyle style) {
        // Typefaces are cached per style, including the DEFAULT fallback, so a missing asset is
        // tried only once per process.
        Typeface typeface = m_typefaces.get(style);
        if (typeface == null) {
            try {
                // createFromAsset throws a RuntimeException when the asset is missing.
                typeface = Typeface.createFromAsset(context.getAssets(), style.getFontAsset());
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            m_typefaces.put(style, typeface);
        }
        return typeface;
    }
}
