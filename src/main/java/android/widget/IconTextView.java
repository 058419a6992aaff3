package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;

/**
 * TextView showing icons of the icon fonts (com.Renrivo.android.icons); its text is the icon's character.
 */
public class IconTextView extends TextView {

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance starts with the solid icon typeface.
        setStyle(Iconify.FAIconStyle.SOLID);
    }

    /**
     * A null style leaves the current typeface unchanged.
     */
    public void setStyle(Iconify.FAIconStyle style) {
        if (style != null) {
            setTypeface(FAIconManager.getTypeface(getContext(), style));
        }
    }
}
