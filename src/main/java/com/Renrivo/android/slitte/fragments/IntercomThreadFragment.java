/*
 * Hosts a web content child fragment (a NewURLFragment) under a custom action bar, and drives both
 * from argument bundles. newInstance stores the URL and view id, and onCreate keeps the arguments.
 * onCreateView inflates the layout once and works out dark mode. onViewCreated commits the child
 * fragment and, after 500 ms, loads content and renders the header parsed from an IntercomHeader
 * parcel. Header buttons, the title, the image and back navigation call JavaScript functions by
 * name in the child's web view. The isDarkMode, mainColor and subTitleColor fields are shared by
 * initView, the header rendering and the icon drawing. Keyboard and configuration changes hide the
 * action bar when vertical space gets too small.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomButton;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomImage;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomOption;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomTitle;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.widgets.CustomToast;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntercomThreadFragment extends Fragment {

    /**
     * Stores the URL under "VIEW_URL" and the id under the activity's VIEW_ID key. onCreate copies
     * these arguments into bundleArgs and onViewCreated reads them back. Other keys read later,
     * such as "INTERCOM_HEADER" or "ON_VIEW_CHANGE", are not set here.
     */
    public static IntercomThreadFragment newInstance(String url, String viewId) {
        IntercomThreadFragment fragment = new IntercomThreadFragment();

        Bundle args = new Bundle();
        args.putString("VIEW_URL", url);
        args.putString(IntercomThreadActivity.VIEW_ID, viewId);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String TAG = IntercomThreadFragment.class.getName();

    /**
     * Arguments captured in onCreate. When no arguments were set this stays null, and
     * onViewCreated then creates no child fragment and renders no header.
     */
    private Bundle bundleArgs;
    private String fragmentUrl;
    /**
     * Name of a JavaScript function taken from "ON_VIEW_CHANGE". updateContentView only overwrites
     * it when a new bundle carries the key, so a later bundle without it keeps the earlier name.
     */
    private String onViewChangeCallback;

    private boolean isDarkMode;
    /**
     * Both colors are recomputed by initView from isDarkMode: white and a light grey in dark mode,
     * black and a mid grey in light mode.
     */
    private int mainColor;
    private int subTitleColor;

    /**
     * Inflated only once and reused, so a second onCreateView returns the same view tree with its
     * header state intact.
     */
    private View mainView;
    private View actionBarView;
    private View actionBarBorderView;

    /**
     * Toggled only on transitions by the global layout listener, and read by
     * handleActionbarVisibility.
     */
    private boolean isKeyboardOpen = false;
    /**
     * Starts at 0, so the first configuration change with a nonzero screen height always triggers
     * a visibility check.
     */
    private int configScreenHeight = 0;
    /**
     * Stays true until the first URL load in updateContentView, which keeps the view-change
     * callback from firing before the page has loaded once.
     */
    private boolean initialLoading = true;

    /**
     * Compared with the incoming view id in updateContentView; it must be non-null by then because
     * equals is called on it.
     */
    public String viewId;
    public String openedFromTag;

    /**
     * Merged from incoming bundles by updateHeader, and read when a click happens, so listeners
     * always see the latest merged values.
     */
    IntercomHeader header = null;

    private Bundle threadBundle = null;
    /**
     * Null until onViewChange first runs; after that it holds the last open flag that was sent.
     */
    private Boolean isOnViewChangeState = null;

    /**
     * Child created in onViewCreated. Every web view call first checks instanceof NewURLFragment,
     * which also rejects null.
     */
    private Fragment newUrlFragment = null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Night mode is only followed when the "PREF_ENABLE_SYSTEMCOLORMODE" preference is true,
        // and it defaults to true. uiMode values other than NO and YES match no case and leave the
        // mode unchanged.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Even with the system in light mode, the view stays dark if the activity's
                    // site view exists and its location color mode is dark.
                    if(SlitteActivity.getInstance() != null && SlitteActivity.getInstance().isChaynsSiteViewCreated() && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK){
                        setDarkMode(true);
                    }else {
                        setDarkMode(false);
                    }
                    if(getActivity() != null) {
                        CustomToast.Companion.setNewColor(false);
                    }
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    setDarkMode(true);
                    if(getActivity() != null) {
                        CustomToast.Companion.setNewColor(false);
                    }
                    break;
            }
        }

        // Screen height changed, update the action bar visibility
        if(configScreenHeight != newConfig.screenHeightDp) {
            // The new height is stored before the check, so the next change is compared against
            // this value.
            configScreenHeight = newConfig.screenHeightDp;
            handleActionbarVisibility(configScreenHeight);
        }
    }

    /**
     * Sets the flag without re-rendering; the next initView call picks it up.
     */
    public void setDarkModeOnly(final boolean darkMode){
        isDarkMode = darkMode;
    }

    /**
     * The flag is set before initView because initView reads it for every color. The mode is then
     * pushed to the activity and its toolbar, and last reloadColorMode informs the web content.
     */
    private void setDarkMode(boolean b) {
        if(b){
            isDarkMode = true;
            initView();
            if(SlitteActivity.getInstance() != null){
                SlitteActivity.getInstance().setLocationColorMode(ColorManager.MODE.DARK);
                SlitteActivity.getInstance().setToolbarBackgroundColor(false, true, getActivity());
            }
        }else{
            isDarkMode = false;
            initView();
            if(SlitteActivity.getInstance() != null){
                SlitteActivity.getInstance().setLocationColorMode(ColorManager.MODE.LIGHT);
                SlitteActivity.getInstance().setToolbarBackgroundColor(false, true, getActivity());
            }
        }
        reloadColorMode();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            bundleArgs = getArguments();
        }

        // Registered in onCreate; if no activity is attached yet, the listener is silently not
        // added.
        setupKeyboardListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the existing view tree, so header state set earlier survives view recreation.
        if(mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_intercom_thread, container, false);
        }

        // && binds tighter than ||, so the result is dark when the activity exists and its
        // location mode is dark, or when the app-wide dark mode is on.
        isDarkMode = SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK || SlitteApp.Companion.isDarkModeOn(getContext());

        initView();

        return mainView;
    }

    private void setupKeyboardListener() {
        if(getActivity() == null)
            return;

        final View activityRootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1 so the first layout pass is always processed. Later passes with an
            // unchanged height return early.
            int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                int currentHeight = activityRootView.getHeight();
                if (currentHeight == lastHeight) {
                    return;
                } else {
                    lastHeight = currentHeight;
                }

                int screenDpHeight = 0;
                if(currentHeight > 0) {
                    // Converts pixels to dp; for example 1200 px at density 2.0 gives 600 dp. A
                    // zero height leaves 0, which handleActionbarVisibility treats as unknown.
                    screenDpHeight = (int) (currentHeight / getResources().getDisplayMetrics().density);
                }

                // The gap between the root view and the content area. For example, a root of 2000
                // px over content of 1100 px gives 900 px, which exceeds the 200 dp threshold (400
                // px at density 2.0), so the keyboard counts as open.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                float dpDiff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                // Only a change between open and closed triggers an update, so repeated layouts
                // with the keyboard up do nothing.
                if (heightDiff > dpDiff && !isKeyboardOpen) { // if more than 200 dp, its probably a keyboard...
                    isKeyboardOpen = true;

                    handleActionbarVisibility(screenDpHeight);
                } else if (heightDiff <= dpDiff && isKeyboardOpen) {
                    isKeyboardOpen = false;

                    handleActionbarVisibility(screenDpHeight);
                }
            }
        });
    }

    private void handleActionbarVisibility(int screenDpHeight) {
        int visibility;
        // Hide the action bar when there is too little vertical space
        visibility = screenDpHeight > 0 && (screenDpHeight < 300 && isKeyboardOpen || screenDpHeight < 150) ? View.GONE : View.VISIBLE;

        // Applied on the main looper. The null check covers calls made before onCreateView has set
        // actionBarView.
        new Handler(Looper.getMainLooper()).post(() -> {
            if(actionBarView != null) {
                if(actionBarView.getVisibility() != visibility) {
                    actionBarView.setVisibility(visibility);
                }
            }
        });
    }

    public void reloadColorMode(){
        // Only acts when the child's web view exists and has registered the design-setting-change
        // callback; otherwise the web content is not told about the mode.
        if(newUrlFragment instanceof NewURLFragment && ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView() != null && ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
            boolean isDark = isDarkMode;

            if (isDark) {
                ((NewURLFragment) newUrlFragment).getWebView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fragment_background_dark_mode));
            } else {
                ((NewURLFragment) newUrlFragment).getWebView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode));
            }

            try {
                // The response carries 1 for dark and 0 for light. Exceptions are logged so that a
                // failing callback does not break the mode switch.
                DesignSettingsChanged.DesignSettingsResponse response = new DesignSettingsChanged.DesignSettingsResponse(isDark ? 1 : 0);

                ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response);
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, e, "Update color exception");
            }
        }
    }

    /**
     * Recomputes the colors, sets the status bar on API 23 and above, and tints the action bar. It
     * can run before the view exists, and then only the colors and the status bar change.
     */
    private void initView() {
        int mainBackground =
                isDarkMode ? ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_dark_mode) : ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_light_mode);
        mainColor = isDarkMode ? Color.WHITE : Color.BLACK;
        subTitleColor = isDarkMode ? Color.parseColor("#A8A8A8") : Color.parseColor("#8E8E93");


        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getActivity() != null
        ) {
            try {
                // In the app variant reported by isChaynsApp the status bar takes the action bar
                // background; otherwise it takes the color manager's tapp background, but only
                // when that manager exists.
                if(SlitteApp.Companion.isChaynsApp()){
                    // Set the status bar color
                    SlitteApp.Companion.setStatusBarColor(getActivity(), mainBackground);
                }else{
                    if(ColorManager.getINSTANCE() != null) {
                        SlitteApp.Companion.setStatusBarColor(getActivity(), ColorManager.getINSTANCE().getTappBackground());
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, e, "initView exception");
            }

            // Set the status bar text color
            SlitteApp.Companion.setStatusBarTextColor(getActivity(), isDarkMode);
        }

        if (mainView != null) {
            // Looked up on each call. They stay null until mainView is inflated, which every later
            // method checks for.
            actionBarView = mainView.findViewById(R.id.customActionBar);
            actionBarBorderView = mainView.findViewById(R.id.bottomHeaderBorder);
        }

        if(actionBarView != null) {
            actionBarView.setBackgroundColor(mainBackground);

            // Drawables
            Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_back);

            if (isDarkMode) {
                // SRC_ATOP keeps the arrow's shape and replaces only its color with the mode
                // color.
                arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else {
                arrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }

            ImageView arrowImgView = actionBarView.findViewById(R.id.arrow_holder);
            arrowImgView.setImageDrawable(arrow);

            TextView txtTitle = actionBarView.findViewById(R.id.title);
            txtTitle.setTextColor(mainColor);

            // Recolors icon buttons that addHeaderButtons already created. Text buttons are not
            // ImageViews, so they keep their own colors.
            LinearLayout llButtonsHolder = actionBarView.findViewById(R.id.llButtonsHolder);
            int childCount = llButtonsHolder.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = llButtonsHolder.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    Drawable drawable = imageView.getDrawable();
                    drawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
                    imageView.setImageDrawable(drawable);
                }
            }

            if(actionBarBorderView != null) {
                if(isDarkMode){
                    actionBarBorderView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_dark_mode));
                }else{
                    actionBarBorderView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_light_mode));
                }
            }
        }

        // Reapplied here because the border view may have just been looked up, and the header's
        // showBorder decides whether it shows.
        updateHeaderBorder();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int containerId;

        containerId = R.id.url_fragment_container;

        if (bundleArgs != null) {
            fragmentUrl = bundleArgs.getString("VIEW_URL");
            viewId = bundleArgs.getString(IntercomThreadActivity.VIEW_ID);

            Tab thisTab = new Tab();
            thisTab.setUrl(fragmentUrl);
            // Fixed tapp ID of -2, together with loading on first show, for the child's Tab.
            thisTab.setTappID(-2);
            thisTab.setLoadOnFirstShow(true);

            // "TAPP_ICON" is optional and only applied when it is non-empty.
            if (!TextUtils.isEmpty(bundleArgs.getString("TAPP_ICON"))) {
                thisTab.setIcon(bundleArgs.getString("TAPP_ICON"));
            }

            // Create a Bundle to pass the tab data
            Bundle tabArguments = new Bundle();
            tabArguments.putParcelable("TAB_ARGS_PARCEL", thisTab);

            // Initialize the fragment
            newUrlFragment = getChildFragmentManager().getFragmentFactory().instantiate(NewURLFragment.class.getClassLoader(), NewURLFragment.class.getName());
            newUrlFragment.setArguments(tabArguments);

            // Add the fragment to the container
            getChildFragmentManager().beginTransaction().replace(containerId, newUrlFragment, viewId).commit();

            // Deferred by 500 ms on this thread's looper, which gives the child transaction
            // committed just above time to run so the child's web view exists. After that, content
            // and header are pushed, the web view is resumed if it was paused, and the child is
            // marked visible.
            new Handler().postDelayed(() -> {
                updateContentView(bundleArgs);
                updateHeader(bundleArgs);

                if(newUrlFragment instanceof NewURLFragment) {
                    if (((NewURLFragment) newUrlFragment).getWebView() != null && !((NewURLFragment) newUrlFragment).getWebView().isResumed()) {
                        ((NewURLFragment) newUrlFragment).getWebView().onResume();
                    }

                    ((NewURLFragment) newUrlFragment).onVisible();
                }
            }, 500);
        }
    }

    /**
     * A non-empty header back action is run as JavaScript. Otherwise the fragment returns to the
     * main screen when hosted by IntercomThreadActivity, and finishes any other host activity.
     */
    public void onBack() {
        if (header != null && !TextUtils.isEmpty(header.getBackButtonAction())) {
            callJavascriptFunction(header.getBackButtonAction());
        } else {
            if (getActivity() instanceof IntercomThreadActivity) {
                ((IntercomThreadActivity) getActivity()).resumeToMain();
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void updateContentView(Bundle data) {
        // The callback name is only replaced when the bundle carries one, so content updates
        // without it keep the earlier name.
        String callbackName = data.getString("ON_VIEW_CHANGE", null);
        if (callbackName != null) {
            onViewChangeCallback = data.getString("ON_VIEW_CHANGE");
        }

        String urlString = data.getString("VIEW_URL");
        String viewIdString = data.getString(IntercomThreadActivity.VIEW_ID);
        // Extra argument text that is appended to the onViewChange call when the view is already
        // loaded.
        String onViewChange = data.getString("CUSTOM_CONTENT");

        if (!TextUtils.isEmpty(data.getString("OPENED_FROM"))) {
            openedFromTag = data.getString("OPENED_FROM");
        }

        if (getNewUrlFragment() instanceof NewURLFragment && ((NewURLFragment) getNewUrlFragment()).getWebView() != null) {
            // Builds an expression that is true only when the page's ready flag is set and the
            // named callback is defined. With no callback the literal undefined makes it false.
            // For example, a callback "cb" gives "... && cb !== undefined".
            String javascriptString = "(function() { if (chayns.ready && " + (TextUtils.isEmpty(onViewChangeCallback) ? "undefined" : onViewChangeCallback) + " !== undefined) { return true; } else { return false; } })()";

            ((NewURLFragment) getNewUrlFragment()).getWebView().evaluateJavascript(javascriptString, value -> {
                // The result arrives as a JSON string, hence the comparison with "false". When a
                // callback exists, custom content is present, the view id matches, the page is
                // ready and the first load is done, the open view change is sent instead of
                // reloading. Otherwise the URL is loaded and the initial load is marked done.
                if (onViewChangeCallback != null && !TextUtils.isEmpty(onViewChange) && viewId.equals(viewIdString) && !value.equals("false") && !initialLoading) {

                    if (callbackName != null && onViewChange != null) {
                        onViewChange(true, onViewChange);
                    }
                } else if(urlString != null){
                    initialLoading = false;

                    ((NewURLFragment) getNewUrlFragment()).getWebView().loadUrl(urlString);
                } else {
                    Log.e(TAG, "initial loading without url", new LogData().add("VIEW_ID", viewIdString));
                }

                // The focus event is sent after whichever branch ran, including the branch that
                // only logs a missing URL.
                fireOnActivateCallback(true);
            });

            // Updated even to null, but only when the web view exists.
            fragmentUrl = urlString;
        }
    }

    /**
     * Re-runs initView so the action bar picks up the current mode colors.
     */
    public void updateHeaderColor(){
        initView();
    }

    public void updateHeader(Bundle bundle) {
        // Check if the bundle contains the necessary data
        IntercomHeader input = bundle.getParcelable("INTERCOM_HEADER");

        if (input != null) {
            // If the existing header is null, assign the input header directly
            if (header == null) {
                // The first header is taken over as is. Later bundles only replace the properties
                // they set, so a later bundle without a title keeps the old title.
                header = input;
            } else {
                // Take over every property that is set in the input header
                if (input.getBackButtonAction() != null) {
                    header.setBackButtonAction(input.getBackButtonAction());
                }
                if (input.getOptions() != null) {
                    header.setOptions(input.getOptions());
                }
                if (input.getTitle() != null) {
                    header.setTitle(input.getTitle());
                }
                if (input.getImage() != null) {
                    header.setImage(input.getImage());
                }
                if (input.isShowBorder() != null) {
                    header.setShowBorder(input.isShowBorder());
                }
            }
        }

        // Reapplied after the merge so that a changed showBorder takes effect.
        updateHeaderBorder();

        // Nothing is rendered until the view exists and some header has arrived.
        if (actionBarView != null && header != null) {
            ImageView ivBack = actionBarView.findViewById(R.id.arrow_holder);
            // The listener reads header when clicked, so later merges change the action without
            // rebinding. With no action it falls back to the activity's back handling, and
            // requireNonNull throws if the fragment is detached by then.
            ivBack.setOnClickListener(arrow -> {
                if (!TextUtils.isEmpty(header.getBackButtonAction())) {
                    callJavascriptFunction(header.getBackButtonAction());
                } else {
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            });

            boolean isRoundImage = false;
            if (header.getImage() != null) {
                isRoundImage = header.getImage().isImageRound();
            }

            CircleImageView civProfileImage = actionBarView.findViewById(R.id.profileImage_holder);
            ImageView ivProfileImage = actionBarView.findViewById(R.id.profileImage_holder_normal);

            TextView txtTitle = actionBarView.findViewById(R.id.title);
            TextView txtSubTitle = actionBarView.findViewById(R.id.subTitle);

            IntercomTitle title = header.getTitle();
            if (title != null) {
                // An empty title text hides the title view, while a subtitle can still show on its
                // own.
                if (TextUtils.isEmpty(title.getText())) {
                    txtTitle.setVisibility(View.GONE);
                } else {
                    txtTitle.setText(title.getText());
                    txtTitle.setTextColor(mainColor);
                    txtTitle.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(title.getOnClickAction())) {
                        txtTitle.setOnClickListener(titleView -> {
                            callJavascriptFunction(title.getOnClickAction());
                        });
                    }
                }

                if (TextUtils.isEmpty(title.getSubText())) {
                    txtSubTitle.setVisibility(View.GONE);
                } else {
                    txtSubTitle.setText(title.getSubText());
                    txtSubTitle.setTextColor(subTitleColor);
                    txtSubTitle.setVisibility(View.VISIBLE);
                }
            } else {
                txtTitle.setVisibility(View.GONE);
                txtSubTitle.setVisibility(View.GONE);
            }

            IntercomImage image = header.getImage();
            if(image != null) {
                String imageUrl = image.getUrl();

                int padding = (int)getResources().getDimension(R.dimen.half_pixel);
                // A translucent white frame in dark mode and a translucent black frame in light
                // mode.
                int borderColor = isDarkMode ? Color.parseColor("#14FFFFFF") : Color.parseColor("#14000000");

                // Round images use the circular view's own border. Square images use a background
                // color plus an equal padding of half_pixel on each side, so the background shows
                // as a thin frame.
                if (isRoundImage) {
                    setIconIntoView(civProfileImage, imageUrl);
                    civProfileImage.setVisibility(View.VISIBLE);
                    ivProfileImage.setVisibility(View.GONE);
                    civProfileImage.setBorderColor(borderColor);
                    civProfileImage.setBorderWidth(padding);

                    if (!TextUtils.isEmpty(image.getOnClickAction())) {
                        civProfileImage.setOnClickListener(_1 -> {
                            callJavascriptFunction(image.getOnClickAction());
                        });
                    }
                } else {
                    setIconIntoView(ivProfileImage, imageUrl);
                    ivProfileImage.setVisibility(View.VISIBLE);
                    civProfileImage.setVisibility(View.GONE);
                    ivProfileImage.setBackgroundColor(borderColor);
                    ivProfileImage.setPadding(padding, padding, padding, padding);

                    if (!TextUtils.isEmpty(image.getOnClickAction())) {
                        ivProfileImage.setOnClickListener(_1 -> {
                            callJavascriptFunction(image.getOnClickAction());
                        });
                    }
                }

                // Checked after the branches, so an empty URL hides both image views even though
                // one was just made visible.
                if (TextUtils.isEmpty(imageUrl)) {
                    ivProfileImage.setVisibility(View.GONE);
                    civProfileImage.setVisibility(View.GONE);
                }
            }

            // Buttons are rebuilt on every update from the merged options.
            if (header.getOptions() != null) {
                addHeaderButtons(header.getOptions());
            }
        }
    }

    /**
     * A null showBorder leaves the current visibility as it is. Visibility is only set when it
     * differs from the wanted state.
     */
    private void updateHeaderBorder() {
        if (actionBarBorderView != null && header != null && header.isShowBorder() != null) {
            if (actionBarBorderView.getVisibility() != View.VISIBLE && header.isShowBorder()) {
                actionBarBorderView.setVisibility(View.VISIBLE);
            } else if (actionBarBorderView.getVisibility() != View.GONE && !header.isShowBorder()) {
                actionBarBorderView.setVisibility(View.GONE);
            }
        }
    }

    private void setIconIntoView(ImageView iv, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // Strips a data URI header up to the first comma; for example
            // "data:image/png;base64,<payload>" becomes "<payload>".
            Pattern pattern = Pattern.compile("^(data:.+?,)");
            Matcher matcher = pattern.matcher(imageUrl);
            if (matcher.find()) {
                // Found the header part, strip it
                imageUrl = imageUrl.replace(matcher.group(), "");
            }
        }

        // Proper URLs load through Glide with the application context. Other strings are decoded
        // as Base64 when they look like it. Anything else, including an empty string, leaves the
        // view unchanged.
        if (URLUtil.isValidUrl(imageUrl)) {
            Glide.with(SlitteApp.Companion.getAppContext()).asBitmap().load(imageUrl).into(iv);
        } else if (StaticMethods.isBase64(imageUrl)) {
            try {
                byte[] decodedString = Base64.decode(imageUrl, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                iv.setImageBitmap(decodedByte);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Call a function on web view from the content tapp this fragment holds
     * @param functionName name of the function to call
     */
    private void callJavascriptFunction(String functionName) {
        if(newUrlFragment instanceof NewURLFragment && ((NewURLFragment) newUrlFragment).getWebView() != null) {
            // Runs on the main looper with no result callback, appending "()" to the given
            // expression; for example "goBack" evaluates goBack().
            new Handler(Looper.getMainLooper()).post(() -> {
                ((NewURLFragment) newUrlFragment).getWebView().evaluateJavascript(functionName + "()", null);
            });
        }
    }

    /**
     * <p>The active state changed of this fragment, so notify the tapp about its visibility</p>
     * @param isActive true fires the focus event, false the leave event
     */
    public void fireOnActivateCallback(boolean isActive) {
        // Does nothing unless both the web view and its inner view exist, so early calls send no
        // event.
        if(newUrlFragment instanceof NewURLFragment && ((NewURLFragment) newUrlFragment).getWebView() != null && ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView() != null) {
            if(isActive) {
                ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView().tappVisibilityChanged("onFocus");

            } else {
                ((NewURLFragment) newUrlFragment).getWebView().getChaynsWebView().tappVisibilityChanged("onLeave");
            }
        }
    }

    public Boolean isOnViewChangeState() {
        return isOnViewChangeState;
    }

    public void onViewChange(boolean openView, String customContent) {
        if(onViewChangeCallback == null) {
            return;
        }

        // Recorded before the script is built, so isOnViewChangeState reflects the request even if
        // the call has no effect in the page.
        isOnViewChangeState = openView;

        // Builds the call text. For example, callback "cb", open true and custom content {"a":1}
        // give cb({ "open":true }, {"a":1}). With empty custom content only the open object is
        // passed.
        String content = onViewChangeCallback + "({ \"open\":" + (openView ? "true" : "false") + " }";

        if(!TextUtils.isEmpty(customContent)) {
            content = content + ", " + customContent;
        }

        // close the argument list
        content = content + ")";

        callJavascriptFunction(content);
    }

    public Fragment getNewUrlFragment() {
        return newUrlFragment;
    }

    public String getFragmentUrl(){
        return fragmentUrl;
    }

    private void addHeaderButtons(ArrayList<IntercomOption> actions) {
        // Requires actionBarView to be non-null; updateHeader checks this before calling.
        final LinearLayout llButtonsHolder = actionBarView.findViewById(R.id.llButtonsHolder);

        Iconify.FAIconStyle fontAwesomeStyle = Iconify.FAIconStyle.fromInt(SetBottomTappsCall.IconStyle.REGULAR.getValue());

        int buttonPixelSize = (int) getResources().getDimension(R.dimen.actionbar_icon_button_size);
        int leftRightMargin = (int) getResources().getDimension(R.dimen.actionbar_icon_button_margin);

        // Existing buttons are removed first so repeated updates do not stack buttons. Options
        // whose button type matches neither ICON nor NORMAL are skipped.
        llButtonsHolder.removeAllViews();
        for (final IntercomOption action : actions) {
            // Types are compared by enum ordinal, so the integer in the option must match the
            // declaration order of BUTTON_TYPE.
            if (action.getButton().getType() == IntercomButton.BUTTON_TYPE.ICON.ordinal()) {
                ImageView iconButton = new ImageView(getActivity());

                // get buttons layout with correct size
                LinearLayout.LayoutParams llL = new LinearLayout.LayoutParams(buttonPixelSize, buttonPixelSize);

                // Set margin to left and right
                llL.leftMargin = leftRightMargin;
                llL.rightMargin = leftRightMargin;

                // Disable padding of image view
                iconButton.setPadding(0, 0, 0, 0);

                // set icon
                Bitmap bitmap = iconAsBitmap(action.getButton().getText(), false, false, fontAwesomeStyle);
                Drawable iconDrawable = new BitmapDrawable(getResources(), bitmap);

                iconButton.setImageDrawable(iconDrawable);

                // add click action
                iconButton.setOnClickListener((view) -> {
                    // Clicks with an empty action do nothing.
                    if (!TextUtils.isEmpty(action.getAction())) {
                        callJavascriptFunction(action.getAction());
                    }
                });

                // Add the image button
                llButtonsHolder.addView(iconButton, llL);
            } else if (action.getButton().getType() == IntercomButton.BUTTON_TYPE.NORMAL.ordinal()) {
                Button textButton = new Button(getActivity());

                // get buttons layout with correct size
                LinearLayout.LayoutParams llL = new LinearLayout.LayoutParams(buttonPixelSize * 3, (int) (1.5f * buttonPixelSize));

                // Set margin to left and right
                llL.leftMargin = leftRightMargin;
                llL.rightMargin = leftRightMargin;

                // Disable padding of button
                textButton.setPadding(0, 0, 0, 0);

                // The background uses the default color scheme color, and the text is white in
                // both modes.
                textButton.setBackgroundColor(SlitteApp.Companion.getDefaultColorSchemeColor());
                textButton.setText(action.getButton().getText());
                textButton.setTextColor(Color.WHITE);
                // Removing the transformation method shows the text exactly as given rather than
                // transformed, for example in all caps.
                textButton.setTransformationMethod(null);


                // add click action
                textButton.setOnClickListener(_1 -> {
                    if (!TextUtils.isEmpty(action.getAction())) {
                        callJavascriptFunction(action.getAction());
                    }
                });

                // Add the button
                llButtonsHolder.addView(textButton, llL);
            }
        }
    }

    /**
     * Renders a Font Awesome icon by name into a square ARGB bitmap of actionbar_icon_button_size,
     * tinted with mainColor. On any exception the bitmap may stay blank, or null if creation
     * itself failed.
     */
    private Bitmap iconAsBitmap(String faIcon, boolean isCloseButton, boolean isFilled, Iconify.FAIconStyle iconStyle) {
        Bitmap image = null;
        try {
            Resources res = getResources();
            int closeButtonDimension = res.getDimensionPixelSize(isCloseButton ? R.dimen.actionbar_icon_button_size : R.dimen.actionbar_icon_button_size);
            int pixels = closeButtonDimension;
            image = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
            FAIcon icon = FAIconManager.getInstance(FacebookSdk.getApplicationContext()).getFAIcon(faIcon);
            // The first style the icon offers is the default when the requested style is absent or
            // not supported.
            Iconify.FAIconStyle style = icon.getStyles().get(0);

            if (iconStyle != null && icon.getStyles() != null && icon.getStyles().size() > 0) {
                // Picks the requested style only if the icon lists a style with the same name,
                // ignoring case; otherwise the first style is kept.
                for (Iconify.FAIconStyle fontStyle : icon.getStyles()) {
                    if (iconStyle.name().equalsIgnoreCase(fontStyle.name())) {
                        style = iconStyle;
                        break;
                    } else {
                        style = icon.getStyles().get(0);
                    }
                }
            }

            // The drawable is drawn straight onto a canvas backed by the bitmap, at the same size
            // as the bitmap.
            FAIconManager.getInstance(FacebookSdk.getApplicationContext())
                    .getIconDrawable(FacebookSdk.getApplicationContext(), icon, style,
                            (int) res.getDimension(R.dimen.actionbar_icon_button_size),
                            (int) res.getDimension(R.dimen.actionbar_icon_button_size), mainColor, isFilled, 0)
                    .getCurrent().draw(new Canvas(image));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return image;
    }
}
