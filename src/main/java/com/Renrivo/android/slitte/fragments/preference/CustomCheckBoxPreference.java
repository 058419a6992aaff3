/*
 * Renders a checkbox preference with its own row layout whose trailing control is a custom-drawn
 * checkbox, a hidden or removed checkbox, a right arrow, or a text button, chosen by which
 * constructor built it. onCreateView inflates the row, and onBindView caches its child views, then
 * recolours them and sets their visibility, in that order. Colours follow the dark or light mode
 * reported by SlitteApp and ColorManager. setEnabled and setCheckBoxEnabled repaint at once, while
 * setGrayedOut and setLastItem only take effect on the next bind.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;

/**
 * Extends CheckBoxPreference with a custom layout, a styled checkbox and optional arrow or button
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

    /**
     * Child views found by loadViews on each bind; they stay null until the first bind, which is
     * why the colour and summary code checks them before use.
     */
    private TextView mViTvTitle;
    private TextView mViTvSummary;
    private CheckBox mViCheckBox;
    private View mViCustomView;
    private ImageView ivMore;
    private TextView ivText;
    private Context context;
    /**
     * Layout flags fixed by the constructors and read by setViewsVisibility on every bind.
     */
    private boolean mWithoutCheckbox = false;
    private boolean mFullWidth = false;
    private boolean mCheckboxDisabled = false;
    private boolean mLastItem = false;
    private boolean mWithMore = false;
    private boolean mWithText = false;
    /**
     * Text for the button when mWithText is set; setText overwrites it, so a rebound row shows the
     * last text set.
     */
    private String mDefaultText;
    private boolean grayedOut;

    CustomCheckBoxPreference(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * Class constructor
     *
     * @param context
     * @param withoutCheckbox - hides the checkbox while keeping its space
     */
    CustomCheckBoxPreference(Context context, boolean withoutCheckbox, boolean lastItem) {
        super(context);
        this.context = context;
        // The row actually shown comes from checkboxpreference_layout, because onCreateView
        // inflates that layout itself and discards the superclass view.
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithoutCheckbox = withoutCheckbox;
        this.setLastItem(lastItem);
    }
    /**
     * Class constructor
     *
     * @param context
     * @param withoutCheckbox - hides the checkbox while keeping its space
     * @param withFullWidth - removes the checkbox completely
     */
    CustomCheckBoxPreference(Context context, boolean withoutCheckbox, boolean withFullWidth, boolean lastItem) {
        super(context);
        this.context = context;
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithoutCheckbox = withoutCheckbox;
        this.mFullWidth = withFullWidth;
        this.setLastItem(lastItem);
    }

    /**
     * Class constructor
     *
     * @param context
     * @param withMore - to show the arrow
     */
    CustomCheckBoxPreference(Context context, boolean withMore) {
        super(context);
        this.context = context;
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithMore = withMore;
    }

    /**
     * Class constructor
     *
     * @param context
     * @param withText - to show a button instead of checkbox
     */
    CustomCheckBoxPreference(boolean withText, Context context, String defautText) {
        super(context);
        this.context = context;
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithText = withText;
        this.mDefaultText = defautText;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded; the returned row is kept in mViCustomView so
        // setViewColors can invalidate it.
        super.onCreateView(parent);
        LayoutInflater myInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViCustomView = myInflater.inflate(
                R.layout.checkboxpreference_layout, parent, false);
        return mViCustomView;
    }

    /**
     * Binds the view.
     *
     * @param view - the view which will be bound
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // loadViews must run first because both following steps read the cached child views.
        this.loadViews(view);


        // The last row drops the background of its sos container.
        if (mLastItem) {
            LinearLayout sos = view.findViewById(R.id.sos);
            sos.setBackground(null);

        }
        this.setViewColors();
        setViewsVisibility();
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The stored summary is parsed as HTML, while the visibility below is decided from the raw
        // text; a null or empty summary hides the summary view.
        super.setSummary(summary != null ? Html.fromHtml(summary.toString()) : null);

        // Before the first bind there is no summary view; setViewsVisibility applies the same rule
        // at bind time.
        if(mViTvSummary == null)
            return;

        int visibility = View.GONE;
        if(summary != null && summary.length() > 0)
            visibility = View.VISIBLE;
        this.mViTvSummary.setVisibility(visibility);
    }
    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        // Repaints at once so the colours follow the enabled state; views not yet bound are
        // skipped by the null checks.
        setViewColors();
    }

    /**
     * Updates the bound button if there is one and remembers the text for later binds.
     */
    public void setText(String text) {
        if (this.ivText != null)
            this.ivText.setText(text);
        this.mDefaultText = text;
    }

    /**
     * Loads the child views and sets them to global objects.
     * @param view - the main view which holds the child views
     */
    private void loadViews(View view) {
        this.mViTvTitle = view.findViewById(android.R.id.title);
        this.mViTvSummary = view.findViewById(android.R.id.summary);
        this.mViCheckBox =  view.findViewById(android.R.id.checkbox);
        this.ivMore = view.findViewById(R.id.ivMore);
        this.ivText =  view.findViewById(R.id.ivButton);
    }

    /**
     * Sets the view's colors in respect of dark and light mode.
     */
    private void setViewColors() {
        Resources r = SlitteApp.Companion.getAppContext().getResources();
        int titleColor = 0xFF000000;
        int lightGrey = ContextCompat.getColor(context, R.color.settings_tint_grey_light);
        int checkboxColor = ContextCompat.getColor(context, R.color.settings_checkboxen);
        int grey = ContextCompat.getColor(context, R.color.grey);
        int subtitleColor = lightGrey;
        ColorManager manager = ColorManager.getINSTANCE();
        // When isChaynsApp is true, dark mode means the open location fragment's colour mode is
        // DARK or isDarkModeOn reports true for the preference activity; otherwise it means
        // ColorManager's mode is DARK. Dark gives white titles and the dark grey subtitle tint,
        // while light keeps black titles and light grey subtitles.
        if ((SlitteApp.Companion.isChaynsApp() && ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlittePreferenceActivity.getPrefActivity()))) ||
                (!SlitteApp.Companion.isChaynsApp() && manager.getMode() == ColorManager.MODE.DARK)) {
            subtitleColor = ContextCompat.getColor(context, R.color.settings_tint_grey_dark);
            titleColor = 0xFFFFFFFF;
        }
        // Grey background for a disabled checkbox
        if (mCheckboxDisabled){
            checkboxColor = grey;
        }
        // Fade the texts of grayed out items
        if(grayedOut){
            // An alpha of 120 out of 255 leaves about 47 percent opacity, so black 0xFF000000
            // becomes 0x78000000.
            int alpha = (int)(120 * 1.0);
            titleColor = ColorUtils.setAlphaComponent(titleColor, alpha);
            subtitleColor = ColorUtils.setAlphaComponent(subtitleColor, alpha);
        }
        if (mViTvTitle != null)
            this.mViTvTitle.setTextColor(titleColor);
        if (mViTvSummary != null)
            this.mViTvSummary.setTextColor(subtitleColor);
        if (mViCheckBox != null && SlitteApp.Companion.getAppContext() != null) {
            // Custom checkbox drawable
            ViewGroup.LayoutParams lp = mViCheckBox .getLayoutParams();
            // The checkbox is squared to preference_checkbox_size and drawn with custom_checkbox.
            // View.setForeground exists only from API 23, so older versions put the drawable in
            // the background instead.
            lp.height = (int)SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);
            lp.width = (int)SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);
            Drawable drawable = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.custom_checkbox);
            if (drawable != null)
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    mViCheckBox.setForeground(drawable);
                }
                else {
                    mViCheckBox.setBackground(drawable);
                }
            }
            // Removing the button drawable leaves only the custom drawable visible.
            mViCheckBox.setButtonDrawable(null);

            // When isChaynsApp is false, the drawable is tinted with ColorManager's active menu
            // icon colour on the same layer it was placed on.
            if (!SlitteApp.Companion.isChaynsApp() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mViCheckBox.setForegroundTintList(ColorStateList.valueOf(manager.getMenuActiveIcon()));
            } else if(!SlitteApp.Companion.isChaynsApp()) {
                mViCheckBox.setBackgroundTintList(ColorStateList.valueOf(manager.getMenuActiveIcon()));
            }
            // Limited to API 23 and up, because below that the background holds the checkbox
            // drawable and would be replaced.
            if((SlitteApp.Companion.isChaynsApp() || manager.getMode() != ColorManager.MODE.DARK) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mViCheckBox.setBackgroundResource(R.drawable.custom_checkbox_background);
            }
            if (grayedOut) {
                // 120 / 255 is about 0.47, matching the text fade above; the else branch restores
                // full opacity once the flag is cleared.
                float opac = 120 * 1.0f / 255;
                if (opac < 1.0f)
                    mViCheckBox.setAlpha(opac);
            } else {
                mViCheckBox.setAlpha(1.0f);
            }

            mViCheckBox.requestLayout();
        }

        if (mViCustomView != null) {
            mViCustomView.invalidate();
        }

        if (ivText != null) {
            // checkboxColor turns grey after setCheckBoxEnabled(false), and only the text button
            // uses it.
            this.ivText.setBackgroundTintList(ColorStateList.valueOf(checkboxColor));
        }

        if (ivMore != null) {
            Drawable arrowRight = r.getDrawable(R.drawable.baseline_keyboard_arrow_right_black_48dp);
            if (arrowRight != null) {
                // The arrow takes the subtitle colour, so it follows dark mode and the grayed-out
                // fade.
                arrowRight.setColorFilter(subtitleColor , PorterDuff.Mode.SRC_ATOP);
                ivMore.setImageDrawable(arrowRight);
            }
        }

    }

    /**
     * Changes only the colours, not whether the checkbox accepts clicks.
     */
    public void setCheckBoxEnabled(boolean enabled){
        // Default is true
        this.mCheckboxDisabled = !enabled;
        this.setViewColors();
    }

    /**
     * Sets the supported views visibility.
     */
    private void setViewsVisibility() {
        // Later branches override earlier ones. Full width removes the checkbox, without-checkbox
        // keeps its space, and the arrow and button modes both remove it regardless.
        if (mFullWidth) {
            this.mViCheckBox.setVisibility(View.GONE);
        } else if (mWithoutCheckbox)
            this.mViCheckBox.setVisibility(View.INVISIBLE);
        if (mWithMore) {
            this.mViCheckBox.setVisibility(View.GONE);
            this.ivMore.setVisibility(View.VISIBLE);
        }
        if (mWithText) {
            this.mViCheckBox.setVisibility(View.GONE);
            // A button that already has text keeps it; only an empty one gets mDefaultText.
            if (this.ivText.getText().toString().equals(""))
                this.ivText.setText(this.mDefaultText);
            this.ivText.setTextColor(0xFFFFFFFF);
            this.ivText.setVisibility(View.VISIBLE);
        }

        if(mViTvSummary == null) {
            return;
        }

        // Applies the same null-or-empty rule as setSummary to the text the superclass bound.
        if(this.mViTvSummary.getText() != null && this.mViTvSummary.getText().length() > 0) {
            this.mViTvSummary.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mViTvSummary.setVisibility(View.GONE);
        }
    }

    /**
     * Read only in onBindView, so a change shows on the next bind.
     */
    void setLastItem(boolean last) {
        mLastItem = last;
    }

    /**
     * Does not repaint; setViewColors applies the fade on the next bind, enabled-state change or
     * checkbox-enabled change.
     */
    void setGrayedOut(boolean grayedOut) {
        this.grayedOut = grayedOut;
    }

    boolean isGrayedOut() {
        return this.grayedOut;
    }
}
