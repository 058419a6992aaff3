/*
 * A bottom-navigation entry view that inflates an icon-and-label layout, draws a tab's icon as a
 * bitmap, shows an optional badge, and tints icon and label by selection state. A click first
 * dismisses any open web dialog and stops there; otherwise, if enabled, it reports the item's
 * index to a callback and then routes by the tab's tapp id to the activity (smart client, reload
 * or close of the current tapp, QR scanner, settings screen or tab selection). Touch handling
 * records the press position and treats an upward swipe of more than 100 pixels as a request to
 * open the QR scanner. The selected flag is shared by setSelection, clearSelection and setIcon,
 * and it survives recreation as a 1 or 0 in SavedState.
 */
package com.Renrivo.android.slitte.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.web.WebDialog;
import com.renrivo.utilities.logger.Log;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings({"deprecation", "PointlessBooleanExpression"})
public class CustomBottomNavigationMenuItem extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    // Log tag used when setIcon fails.
    private static final String TAG = CustomBottomNavigationMenuItem.class.getName();
    @Nullable
    private ImageView icon;
    @Nullable
    private TextView text;
    // Kept for inflation, color lookups and starting the settings activity.
    @Nullable
    private Context context;
    @Nullable
    private Tab tab;

    // When true, a click also hides the more-tabs view, even for an item with no tab.
    private boolean isMoreItem;

    private Animation zoomInAnim;

    // Guards setSelection against repeated work and picks the tint in setIcon; saved and restored
    // with the instance state.
    private boolean selected;
    // Set on each ACTION_DOWN in onTouch and read in setSelection.
    private int animTopMargin = 0;
    private int animLeftMargin = 0;
    // Press position from ACTION_DOWN; only the Y value is compared on release, and both are reset
    // to 0 afterwards.
    private float mInitialMotionX;
    private float mInitialMotionY;


    // Separate from the View's own enabled state: setEnabled only changes this field, and onClick
    // and onTouch check it.
    private boolean enabled = true;
    // Passed to clickCallback on click; index 0 is not selected while the chayns site view is
    // shown.
    private int tabIndex;
    private Callback<Integer> clickCallback;

    // Layout-inflation constructor: only builds the views, with no listeners, tab, callback or
    // animation set up.
    public CustomBottomNavigationMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout params are supplied explicitly when it
        // is added.
        final View view = layoutInflater.inflate(R.layout.layout_bnv_item, null);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);

        this.icon = view.findViewById(R.id.bnvItemIcon);
        this.text = view.findViewById(R.id.bnvItemText);
    }

    // Programmatic constructor that wires the listeners, renders the tab's icon and label, and
    // shows the badge from the tab's suffix.
    public CustomBottomNavigationMenuItem(@NonNull Context context, Tab tab, boolean smallTab, Callback<Integer> callback, int index, boolean isMoreItem) {
        super(context);
        this.context = context;
        this.clickCallback = callback;
        this.tabIndex = index;
        this.isMoreItem = isMoreItem;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.layout_bnv_item, null);
        // Listeners go on the inflated child, so clicks and touches are received there rather than
        // by this FrameLayout.
        view.setClickable(true);
        view.setOnClickListener(this);
        view.setOnTouchListener(this);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);

        this.icon = view.findViewById(R.id.bnvItemIcon);
        this.text = view.findViewById(R.id.bnvItemText);

        this.tab = tab;

        if (this.tab != null) {
            this.text.setText(tab.getText());

            // Icon name used when the tab defines none.
            String icon = "fa-plus";
            if(tab.getIcon() != null) {
                icon = tab.getIcon();
            }
            // Style stays null when the tab has no icon style.
            Iconify.FAIconStyle style = null;
            if(tab.getIconStyle() != null) {
                style = Iconify.FAIconStyle.fromInt(tab.getIconStyle());
            }
            // Needs a live SlitteActivity instance; getInstance is used without a null check.
            Bitmap bitmap = SlitteActivity.getInstance().iconAsBitmap(icon, smallTab, false, style);
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            this.icon.setScaleType(ImageView.ScaleType.CENTER);
            this.icon.setImageDrawable(d);
        }
        this.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        // Small tabs hide the label and enlarge the icon to 40 by 40 dp; the bottom margin of 10
        // is used as raw pixels, so at density 2 the icon becomes 80 by 80 pixels while the margin
        // stays 10 pixels.
        if (smallTab) {
            this.text.setVisibility(android.view.View.GONE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.icon.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            this.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            float heightPixels = 40;
            float widthPixels = 40;
            float bottomMarginPixels = 10;

            params.bottomMargin = (int) bottomMarginPixels;
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightPixels, metrics);
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthPixels, metrics);

            this.icon.setLayoutParams(params);


        }

        this.zoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);

        setBadge(this.tab);
    }

    // Replaces the stored tab and shows its suffix text as the badge; a null tab, suffix or text,
    // or an empty value, passes null and hides the badge.
    public void setBadge(Tab tab) {
        this.tab = tab;
        setBadge(this.tab != null && this.tab.getSuffix() != null && this.tab.getSuffix().getText() != null && !TextUtils.isEmpty(this.tab.getSuffix().getText().getValue()) ? this.tab.getSuffix().getText().getValue() : null);
    }

    // Counts of zero or below hide the badge; a count of 5 shows "5".
    public void setBadge(int count) {
        setBadge(count > 0 ? String.valueOf(count) : null);
    }

    // The badge view is created lazily on the first non-empty text and found again by id
    // afterwards; null or empty text only hides an existing badge and keeps the view.
    public void setBadge(@Nullable String badgeText) {
        TextView badgeView = findViewById(R.id.bnvItemBadge);
        if (badgeText != null && !badgeText.isEmpty()) {
            if (badgeView == null) {
                ConstraintLayout container = findViewById(R.id.bnvItemContainer);
                // Inflated against the container without attaching, so it gets ConstraintLayout
                // params before being added.
                badgeView = (TextView) LayoutInflater.from(this.context).inflate(R.layout.badge_layout_chayns, container, false);
                badgeView.setId(R.id.bnvItemBadge);
                container.addView(badgeView);
                // The set is cloned after addView so the new badge is part of it, then pinned 5
                // pixels from the container's top and end.
                ConstraintSet set = new ConstraintSet();
                set.clone(container);
                set.connect(badgeView.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 5);
                set.connect(badgeView.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END, 5);
                set.applyTo(container);
            }

            // Text and visibility are only changed when they differ from the current values.
            if (!badgeView.getText().equals(badgeText)) {
                badgeView.setText(badgeText);
            }

            if (badgeView.getVisibility() != VISIBLE) {
                badgeView.setVisibility(VISIBLE);
            }

        } else if (badgeView != null) {
            badgeView.setVisibility(GONE);
        }
    }

    /**
     * sets the drawable according to the selection state
     *
     * @param drawable drawable to set
     */
    public void setIcon(@NonNull Drawable drawable) {
        try {
            Drawable currentDrawable = drawable;
            currentDrawable.mutate();
            if (selected) {
                // Active dark tint applies only in the chayns app, when system dark mode is on or
                // the created site view reports a dark location color mode.
                if(SlitteApp.Companion.isChaynsApp() && (SlitteApp.Companion.isDarkModeOn(context) || (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().isChaynsSiteViewCreated() && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK))){
                    currentDrawable.setColorFilter(ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_active_dark_mode), PorterDuff.Mode.SRC_ATOP);
                } else {
                    currentDrawable.setColorFilter(SlitteApp.Companion.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
                    text.setTextColor(SlitteApp.Companion.getDefaultColorSchemeColor());
                }
            } else {
                // Unselected items always use the light-mode inactive color.
                int color = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode);


                currentDrawable.mutate();
                currentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            icon.setImageDrawable(currentDrawable);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setIcon");
        }
    }

    public Drawable getIcon(){
        return icon.getDrawable();
    }

    public void setIconPadding(int padding) {
        icon.setPadding(padding, padding, padding, padding);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public Tab getTab() {
        return tab;
    }

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    // Calls super so the View's own selected state is updated too, then applies or clears the
    // selection look.
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            setSelection();
        } else {
            clearSelection();
        }
    }

    @Override
    public void onClick(View view) {
        // An open web dialog takes the click and is dismissed, even when this item is disabled.
        if(WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown()){
            WebDialog.Companion.getInstance().dismissWithAnimation();
            return;
        }

        if(!enabled){
            return;
        }else if(clickCallback != null){
            // The callback runs before any tab routing and also for items without a tab.
            clickCallback.callback(tabIndex);
        }

        SlitteActivity activity = SlitteActivity.getInstance();
        // Without a tab the only action is hiding the more-tabs view for the More item.
        if (tab == null) {
            if (activity != null && isMoreItem) activity.hideShowMoreTabsView();
            return;
        }

        int firstTappId = SlitteActivity.getFirstTappId();

        if (activity != null) {
            // The animation is started with true only for the first tapp id.
            if (tab.getTappID() == firstTappId) {
                activity.animateChaynsAPNG(true);
            } else {
                activity.animateChaynsAPNG(false);
            }
        }

        if (activity != null && tab.getTappID() == activity.getSmartClientTappId()) {
            activity.selectSmartClient();
        } else if (activity != null && tab.getTappID() == TabManager.getINSTANCE().getCurrentTappId() && tab.getTappID() == activity.getLastSelectedTappId()) {
            if (!activity.isChaynsSiteViewVisible()) {
                activity.forceReloadTapp(tab.getTappID());
            } else {
                if (SlitteActivity.getFirstTappId() == tab.getTappID()) {
                    activity.closeChaynsSiteView();
                }
            }
        } else {
            switch (tab.getTappID()) {
                // The ids -601 and -600 are handled here instead of as tab selections: the first
                // opens the QR scanner, the second the preference activity.
                case -601:
                    if(activity != null) {
                        activity.openSlidingQRScanner();
                    }
                    break;
                case -600:
                    // The stored context must be an Activity, because it is cast to call
                    // overridePendingTransition.
                    context.startActivity(new Intent(SlitteActivity.getInstance(), SlittePreferenceActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_anim);
                    break;
                default:
                    if (activity != null) {
                        activity.onSelectTabEvent(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false, false, false));
                    }
                    break;
            }

        }

        // Runs after every routed case, so choosing a tab from the More item also closes that
        // view.
        if (activity != null && isMoreItem) {
            activity.hideShowMoreTabsView();
        }

    }

    // Marks the item selected, swaps in a fresh background layout behind the content and applies
    // the active tint to icon and label.
    private void setSelection() {
        if (this.selected)
            return;

        // Needs a live SlitteActivity instance; index 0 is left unselected while the chayns site
        // view is shown, and the flag stays false.
        if (this.tabIndex == 0 && SlitteActivity.getInstance().isChaynsSiteView()) {
            return;
        } else {
            this.selected = true;

            // remove old selection background
            RelativeLayout rlBg = findViewById(R.id.bnv_menuitem_rl);
            if (rlBg != null) {
                this.removeView(rlBg);
            }

            // A z of -10 keeps the background behind the inflated item.
            rlBg = new RelativeLayout(this.context);
            rlBg.setId(R.id.bnv_menuitem_rl);
            rlBg.setZ(-10f);
            this.addView(rlBg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.bnv_menuitem_bg_width), (int) getResources().getDimension(R.dimen.bnv_menuitem_bg_width));
            // Margins are those computed by onTouch on the most recent press.
            rlParams.topMargin = this.animTopMargin;
            rlParams.leftMargin = this.animLeftMargin;

            Drawable icon = this.icon.getDrawable();
            if (this.selected) {
                // Same dark-mode condition as setIcon; here the label gets the matching color too.
                if(SlitteApp.Companion.isChaynsApp() && (SlitteApp.Companion.isDarkModeOn(context) || (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().isChaynsSiteViewCreated() && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK))){
                    int color = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_active_dark_mode);
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    text.setTextColor(color);
                } else {
                    icon.setColorFilter(SlitteApp.Companion.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
                    text.setTextColor(SlitteApp.Companion.getDefaultColorSchemeColor());
                }
            } else {
                int color = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode);
                icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                text.setTextColor(color);
            }
        }
    }

    // Hides the selection circle, if present, and reapplies the inactive tint.
    private void clearSelection() {
        View circle = this.findViewById(R.id.bnv_menuitem_bg);
        if (circle != null) {
            circle.setAnimation(null);
            circle.setVisibility(View.GONE);
        }

        // Must be cleared before setIcon below, which reads the flag to choose the inactive tint.
        this.selected = false;


        // A null drawable fails inside setIcon's try block and is only logged.
        Drawable icon = this.icon.getDrawable();

        int color = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode);
        text.setTextColor(color);

        setIcon(icon);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(!enabled){
            return false;
        }

        final int action = event.getAction();

        float currentTouchX = event.getX();
        float currentTouchY = event.getY();
        float moveDistance = 0f;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = currentTouchX;
                mInitialMotionY = currentTouchY;

                float halfCircleWidth = getResources().getDimension(R.dimen.bnv_menuitem_bg_width) / 2f;
                float iconWidth = getResources().getDimension(R.dimen.bottom_navigation_icon_width);

                // The nested min and max always yield -(int)(iconWidth / 2) whatever the touch
                // point, so with a half circle of 30 pixels and an icon width of 24 pixels both
                // margins become 30 - 12 = 18.
                animLeftMargin = (int) halfCircleWidth + Math.min(Math.max(((int) (currentTouchX - iconWidth)), -(int) (iconWidth / 2)), -(int) (iconWidth / 2));
                animTopMargin = (int) halfCircleWidth + Math.min(Math.max(((int) (currentTouchY - iconWidth)), -(int) (iconWidth / 2)), -(int) (iconWidth / 2));
                break;
            case MotionEvent.ACTION_UP:
                // Y grows downward, so an upward swipe gives a negative distance: a press at 150
                // released at 30 gives -120, below -100, and opens the scanner.
                moveDistance = currentTouchY - mInitialMotionY;

                if (moveDistance < -100) {
                    SlitteActivity.getInstance().openSlidingQRScanner();
                }

                mInitialMotionX = 0.f;
                mInitialMotionY = 0.f;
                break;
        }

        return false;
    }

    // Reports this view's own flag, not the View enabled state.
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Renders the given text as a small icon with no style; the new drawable is not tinted by
    // selection state.
    public void setIconText(String text){
        Bitmap bitmap = SlitteActivity.getInstance().iconAsBitmap(text, true, false, null);
        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
        icon.setImageDrawable(d);
    }

    // Stores only the selected flag, as 1 or 0, on top of the superclass state.
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.selected = this.selected ? 1 : 0;
        return ss;
    }

    // The state must be a SavedState or the cast throws; only the flag is restored and no tint is
    // reapplied here.
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        this.selected = ss.selected == 1;
        requestLayout();
    }

    public boolean isMoreItem() {
        return isMoreItem;
    }

    public int getIndex(){
        return tabIndex;
    }

    // Parcel layout is the superclass state followed by a single int for the selected flag.
    private static class SavedState extends BaseSavedState {
        private int selected;

        private SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            readState(in);
        }

        private SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            readState(in);
        }

        /**
         * The class-loader variant returns null instead of throwing when reading fails.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                try {
                    return new SavedState(in, loader);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads the int in the same position writeToParcel writes it.
         */
        private void readState(Parcel in) {
            this.selected = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.selected);
        }

        @Override
        public String toString() {
            // Shows the identity hash in hex and the stored flag, useful when tracing state
            // restoration.
            return CustomBottomNavigationMenuItem.class.getSimpleName() + "."
                    + SavedState.class.getSimpleName() + "{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " selected=" + this.selected + "}";
        }
    }
}
