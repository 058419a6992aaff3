/*
 * Hosts one tab's web content in a swipe-to-refresh web view inside a retained fragment. It keeps
 * the host activity's header, status bar and bottom navigation in step with the page's colour mode
 * and scroll position. onCreate reads the tab and feature switches from the arguments.
 * onCreateView builds the layout and web view once, then either starts the first load or restores
 * saved state; onPause saves web view state into m_webViewBundle, which later view creation and
 * initLoadUrl restore from. Loads go through checkReloadOnRenewToken, which holds back the first
 * load while the login token is expired and otherwise loads the URL or lets the page react to a
 * token change. Scroll callbacks update lastScrollY, which both the header logo check and the
 * header colours in setBackgroundColor read.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogstashData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Receives scroll callbacks from the web view and scroll, FAB margin and menu calls from the
 * action bar manager.
 */
public class NewURLFragment extends BaseFragment implements ChaynsWebView.OnScrollWebViewCallback, ActionBarManager.FreakyScrolling, IChaynsWebView.CallBridge {

    /**
     * Tapp ID that reloadColormode leaves out of the location dark-mode check, so for this tapp
     * only the system dark mode can switch the page to dark.
     */
    public static final int infoCenterTappId = 393112;
    /**
     * Placeholder background image inside the tapp container. It is shown while loading is held
     * back by an expired token and hidden once loading starts.
     */
    private ImageView m_itvTappImage;
    /**
     * Root layout inflated on the first onCreateView. While it is non-null, later onCreateView
     * calls return it unchanged instead of building a new web view, which matters because the
     * instance is retained.
     */
    private RelativeLayout mTest;

    /**
     * Set by forceLoad and read only while onCreateView builds the view, where it starts a load
     * even for tabs not flagged to load on first show.
     */
    private boolean m_forceReload;
    /**
     * Wrapper around the actual web view; getWebView unwraps it and returns null until
     * onCreateView has created it.
     */
    private ChaynsSwipeToRefreshWebView m_webView;
    /**
     * Kiosk mode changes onResume and onPause from resuming and pausing the web view to
     * registering and unregistering it on the EventBus.
     */
    private boolean m_IamKioskMode;
    /**
     * Set to null when withoutPrrogressBar is true, so the wrapper gets no bar and the later null
     * checks skip the margin changes.
     */
    private ProgressBar mpbURLTabLoading;
    /**
     * Becomes true only when initLoadUrl finishes without an exception. While it and the tab's
     * loaded flag are both false, checkReloadOnRenewToken tries the initial load.
     */
    private boolean loadedFirst;

    /**
     * -1 means not yet known, so the first reloadColormode always counts as a change. Otherwise 0
     * is light and 1 is dark, as written by reloadColormode and setBackgroundColor.
     */
    private int currentColorMode = -1;
    /**
     * True when the header is hidden in SlitteActivity. The root then loses its top margin and the
     * web view is pushed down by the status bar height instead.
     */
    private boolean hideHeader = false;
    /**
     * Refers to the same container view that the web view is added to.
     */
    private View m_dummyHeader;
    /**
     * Feature switches read from the fragment arguments in onCreate, each defaulting to false when
     * the key is absent.
     */
    private boolean withoutPrrogressBar;
    private boolean withoutBackgorundIcon;
    private boolean withoutErrorPage;
    private boolean withoutLongLoadTimeout;
    private boolean withoutCodesAPI;
    private boolean showFragment;
    /**
     * Records that a load was held back by an expired token. The warning is then logged once per
     * expiry, and the later successful load logs that the tapp was reloaded.
     */
    private boolean wasTokenExpired;

    /**
     * Returns null until onCreateView has inflated the root layout.
     */
    public RelativeLayout getUrlTappFragmentLayout(){
        return mTest;
    }

    private static final String TAG = NewURLFragment.class.getName();

    /**
     * Registers with the EventBus (onDestroy unregisters) and retains the instance, so the built
     * views and saved bundle stay on the object. The arguments are read only while no saved web
     * view state exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
        setRetainInstance(true);

        Bundle passedArguments = getArguments();
        if (passedArguments != null && m_webViewBundle == null) {

            try {
                mTab = passedArguments.getParcelable("TAB_ARGS_PARCEL");
                withoutPrrogressBar = passedArguments.getBoolean("TAB_WITOUT_PROGRESS_BAR", false);
                withoutBackgorundIcon = passedArguments.getBoolean("TAB_WITOUT_BACKGOUND_ICON", false);
                withoutErrorPage = passedArguments.getBoolean("TAB_WITHOUT_ERROR_PAGE", false);
                withoutLongLoadTimeout = passedArguments.getBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", false);
                withoutCodesAPI = passedArguments.getBoolean("TAB_WITHOUT_CODES_API", false);
                showFragment = passedArguments.getBoolean("SHOWFRAGMENT", false);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // If a web view already exists, the tab on its tag is marked unloaded, so the load checks
        // treat it as not yet loaded.
        if (getWebView() != null && getWebView().getTag()instanceof Tab){
            ((Tab)getWebView().getTag()).setUrlLoaded(false);
        }
    }

    /**
     * Filled in onPause with the tab under "TAB_ARGS_PARCEL" plus the web view's saved state.
     * While non-null, onCreateView and initLoadUrl restore from it instead of loading the URL.
     */
    private Bundle m_webViewBundle;

    /**
     * Builds the whole view tree only on the first call and starts the first load or restores
     * state. Every later call returns the same root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (mTest == null) {
            mTest = (RelativeLayout) inflater.inflate(R.layout.url_tapp_fragment, container, false);
            RelativeLayout mllTappPlaceholderContainer = (RelativeLayout) mTest.findViewById(R.id.rlTappPlaceholderContainer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mllTappPlaceholderContainer.getLayoutParams();
            // The root's top margin depends on the host: 0 in IntercomThreadActivity with an
            // action bar, and the fragment dimension in SlitteActivity, or 0 there when the screen
            // is small and the header is hidden. A failing cast is printed and building continues.
            try {
                if (getActivity() instanceof IntercomThreadActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    FrameLayout.LayoutParams paramsHeader = (FrameLayout.LayoutParams) mTest.getLayoutParams();
                    paramsHeader.topMargin = 0;
                } else if (getActivity() instanceof SlitteActivity) {
                    int marginTop = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
                    hideHeader = SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().isScreenSmall();
                    if (hideHeader) {
                        marginTop = 0;
                    }
                    RelativeLayout.LayoutParams paramsHeader = (RelativeLayout.LayoutParams) mTest.getLayoutParams();
                    paramsHeader.topMargin = marginTop;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The placeholder container sits lower only when the tab manager uses a title image.
            if (TabManager.getINSTANCE().isWithTitleImage()) {
                params.topMargin = (int) getResources().getDimension(R.dimen.placeholder_top_margin);
            } else {
                params.topMargin = 0;
            }
            mpbURLTabLoading = (ProgressBar) mTest.findViewById(R.id.pbURLTabLoading);
            CounterFab fabWebView = (CounterFab) mTest.findViewById(R.id.fabWebView);
            // A tab already on an existing web view's tag takes precedence over the one from the
            // arguments. Its flags are read below without null checks.
            Tab tab;
            if (getWebView() != null && getWebView().getTag() instanceof Tab){
                tab = (Tab) getWebView().getTag();
            } else {
                tab = mTab;
            }
            {
                // Tints the progress with the title colour at half its alpha. For example, an
                // opaque title gives alpha round(255 × 0.5) = 128. The bar background is white for
                // chayns ID tapps.
                int oldColor = ColorManager.Companion.getINSTANCE().getTitle();
                int newColor = getColorWithAlpha(oldColor, 0.5f);
                mpbURLTabLoading.setBackgroundColor(tab.isChaynsIdTapp() ? Color.WHITE : ColorManager.Companion.getINSTANCE().getProgressBarBackground());
                mpbURLTabLoading.getProgressDrawable().setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
            }
            mllTappPlaceholderContainer.setTag(tab);
            // An older web view is destroyed before the new wrapper replaces it.
            if (getWebView() != null) {
                getWebView().destroy();
            }

            if (withoutPrrogressBar) {
                mpbURLTabLoading = null;
            }
            // The fragment is passed as the callback bridge, and the tab becomes the web view's
            // tag, which later code reads back through getWebView().getTag().
            m_webView = new ChaynsSwipeToRefreshWebView (getActivity(), mllTappPlaceholderContainer, mpbURLTabLoading,fabWebView, this, tab);

            m_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (m_webView.getRefreshView() != null) {
                m_webView.getRefreshView().setOverScrollMode(View.OVER_SCROLL_NEVER);

                // The error-page and long-load-timeout switches are applied only when the wrapper
                // actually has an inner web view.
                ChaynsWebView chaynsWebView = m_webView.getRefreshView();
                if (withoutErrorPage) {
                    chaynsWebView.disableChaynsWebViewClientErrorPage();
                }
                if (withoutLongLoadTimeout) {
                    chaynsWebView.disableChaynsWebViewClientLongLoadTimeout();
                }
            }
            mllTappPlaceholderContainer.setVisibility(View.VISIBLE);
            m_itvTappImage = (ImageView)mllTappPlaceholderContainer.findViewById(R.id.itvTappBackground);

            // In the chayns app, tabs that load on first show display the background image until
            // checkReloadOnRenewToken hides it when the load starts.
            if (SlitteApp.Companion.isChaynsApp()) {
                if (TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) != null) {
                    TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)).getTappID();
                }
                if (tab != null && tab.loadOnFirstShow()) {
                    if (m_itvTappImage != null) {
                        m_itvTappImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (SlitteApp.Companion.isChaynsApp() && container != null && (getActivity() instanceof SlitteActivity)) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                SlitteApp.Companion.getStatusBarHeight();
                float density = Resources.getSystem().getDisplayMetrics().density;
            }
            // The web view fills its parent. Its top margin is the status bar height only when the
            // header is hidden in SlitteActivity, so the content starts below the status bar.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = hideHeader && getActivity() instanceof SlitteActivity ? SlitteApp.Companion.getStatusBarHeight() : 0;
            m_webView.setLayoutParams(lp);
            // Background and header colours are not applied inside the login activity.
            if (!(getActivity() instanceof TobitLoginActivity)) {
                setBackgroundColor();
            }
            m_dummyHeader = mTest.findViewById(R.id.llUrlTappContainer);
            RelativeLayout mllUrlTappContainer = (RelativeLayout) mTest.findViewById(R.id.llUrlTappContainer);

            mllUrlTappContainer.addView(m_webView);
            // Applies any kiosk mode set through setIamKioskMode before the view existed.
            if (getWebView() != null) {
                getWebView().setKioskMode(m_IamKioskMode);
            }

            // With an injected header, the refresh spinner moves between the action bar height and
            // 50 pixels below it. Only these tabs register the fragment for scroll events, so only
            // they drive onScroll.
            if (tab.isInjectHeader()) {
                m_webView.setProgressViewOffset( true, ActionBarManager.getActionBarHeight(),ActionBarManager.getActionBarHeight()+50);
                m_webView.getRefreshView().setOnScrollListener(this);
                if (mpbURLTabLoading != null) {
                    RelativeLayout.LayoutParams  lpr = (RelativeLayout.LayoutParams ) mpbURLTabLoading.getLayoutParams();
                    mpbURLTabLoading.setLayoutParams(lpr);
                }
            }
            // A case-insensitive marker inside the tab URL turns pull-to-refresh off.
            if (tab.getUrl() != null && tab.getUrl().toLowerCase().contains("##disablepulltorefresh##")) {
                m_webView.disablePullToRefresh(false);
            }



            // Without saved state, a tab marked loaded has nothing on screen in this new web view.
            // Both the local tab and the web view's tag are reset so that the load below runs.
            if (m_webViewBundle == null && tab.isUrlLoaded()) {
                tab.setUrlLoaded(false);
                ((Tab) getWebView().getTag()).setUrlLoaded(false);
            }
            // Loads through the token check when the tab is unloaded and either loads on first
            // show or was forced. Otherwise it restores saved state if any exists; with neither,
            // the load waits for onVisible.
            if (!tab.isUrlLoaded() && ((tab.loadOnFirstShow() || m_forceReload))) {
                checkReloadOnRenewToken();
            } else if (m_webViewBundle != null) {
                m_webView.restoreState(m_webViewBundle);
            }
        }
        return mTest;
    }

    public boolean isLoadedFirst() {
        return loadedFirst;
    }

    /**
     * Restores saved state if present. Otherwise the chayns app loads the raw tab URL, and other
     * apps load the URL after replaceURLParams with auth and version headers. The tab and
     * loadedFirst are marked loaded even when only state was restored.
     */
    private void initLoadUrl(Tab tab){

        try {
            if (m_webViewBundle != null) {
                m_webView.restoreState(m_webViewBundle);
            } else {
                if (SlitteApp.Companion.isChaynsApp()) {
                    getWebView().loadUrl(tab.getUrl());
                } else {
                    Map<String, String> extraHeaders = new HashMap<>();
                    // Throws when there is no login manager instance. The catch below then leaves
                    // the tab unloaded and loadedFirst false, so a later token check retries.
                    String token = Objects.requireNonNull(LoginManager.Companion.getInstance()).getWebToken();
                    // Without a token, the request goes out with only the version header.
                    if (token != null) {
                        extraHeaders.put("Authorization", "Bearer " + token);
                    }
                    extraHeaders.put("X-mychanys", "" + StaticMethods.getVersionCode(Objects.requireNonNull(SlitteApp.Companion.getAppContext())));
                    getWebView().loadUrl(SlitteURLHelper.Companion.replaceURLParams(tab.getUrl()), extraHeaders);
                }
            }
            ((Tab) getWebView().getTag()).setUrlLoaded(true);
            loadedFirst = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initLoadUrl exception");
        }
    }

    /**
     * Decides the page's colour mode: dark (1) needs the chayns app, a live SlitteActivity hosting
     * this fragment, and either system dark mode or location dark mode. The location check is
     * skipped for the info center tapp; for example, that tapp with a dark location but light
     * system mode gets 0.
     */
    public void reloadColormode() {
        int colorMode;
        if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.Companion.getInstance() != null && getActivity() instanceof SlitteActivity && ((mTab == null || mTab.getTappID() != infoCenterTappId) && SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK || SlitteApp.Companion.isDarkModeOn(SlitteActivity.Companion.getInstance()))) {
            colorMode = 1;
        } else {
            colorMode = 0;
        }

        if (getWebView() != null) {
            // Acts only on a change. A page that registered the design-setting callback is told
            // the new mode; any other page is reloaded from its URL on the main thread.
            // currentColorMode is updated in both cases, even if the callback threw.
            if (colorMode != currentColorMode) {
                if (getWebView().getChaynsWebView().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                    try {
                       DesignSettingsChanged.DesignSettingsResponse response = new DesignSettingsChanged.DesignSettingsResponse(colorMode);
                        getWebView().getChaynsWebView().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e,"Update color exception");
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This reload passes the URL through replaceURLParams but sends none
                            // of the extra headers that initLoadUrl adds.
                            getWebView().loadUrl(SlitteURLHelper.Companion.replaceURLParams(mTab.getUrl()));
                        }
                    });
                }
                currentColorMode = colorMode;
            }
        }
    }

    /**
     * Colours the fragment, web view and activity header for light or dark mode, then records the
     * mode in currentColorMode so reloadColormode only reacts to real changes. Nothing happens
     * before the web view exists or while detached.
     */
    public void setBackgroundColor() {

        if (m_webView != null && getActivity() != null) {
            int backgroundColor;
            backgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode);


            boolean backgroundDark = true;
            // The light and dark palettes apply only in the chayns app with a live SlitteActivity
            // and a SlitteActivity, IntercomThreadActivity or WebActivity host. Every other case
            // falls to the transparent branch.
            if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.Companion.getInstance() != null && getActivity() != null && (getActivity() instanceof SlitteActivity || getActivity() instanceof IntercomThreadActivity|| getActivity() instanceof WebActivity )) {
                if ((SlitteActivity.Companion.getInstance() == null || SlitteActivity.Companion.getInstance().getLocationColorMode() != ColorManager.MODE.DARK) && !SlitteApp.Companion.isDarkModeOn(SlitteActivity.Companion.getInstance())) {
                    backgroundDark = false;

                    backgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode);
                    m_webView.setBackgroundColor(backgroundColor);
                    mTest.setBackgroundColor(backgroundColor);
                    if (SlitteActivity.Companion.getInstance() != null) {
                        int navigationBackgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_light_mode);
                        int navigationBorderColor = Color.TRANSPARENT;
                        // A non-zero last scroll offset means the page is scrolled away from the
                        // top. The header then uses the bottom-nav background and border colours
                        // instead of blending into the fragment with a transparent border.
                        if (lastScrollY != 0) {
                            navigationBorderColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_light_mode);
                            navigationBackgroundColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_light_mode);
                        }
                        // When offline, the offline header is shown instead of the header colours.
                        if (NetworkUtils.isNetworkAvailable()) {
                            SlitteActivity.Companion.getInstance().setHeaderBackground(navigationBackgroundColor, navigationBorderColor);
                            SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.BLACK);
                        } else {
                            SlitteActivity.Companion.getInstance().showHideOfflineHeader();
                        }
                    }
                } else {

                    backgroundDark = true;

                    backgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_dark_mode);
                    m_webView.setBackgroundColor(backgroundColor);
                    mTest.setBackgroundColor(backgroundColor);
                    int navigationBackgroundColor = ContextCompat.getColor(getActivity(), R.color.fragment_background_dark_mode);
                    int navigationBorderColor = Color.TRANSPARENT;
                    if (lastScrollY != 0) {
                        navigationBorderColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_border_dark_mode);
                        navigationBackgroundColor = ContextCompat.getColor(getActivity(), R.color.custom_bootom_nav_bar_background_dark_mode);
                    }
                    if (NetworkUtils.isNetworkAvailable()) {
                        SlitteActivity.Companion.getInstance().setHeaderBackground(navigationBackgroundColor, navigationBorderColor);
                        SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.WHITE);
                    } else {
                        SlitteActivity.Companion.getInstance().showHideOfflineHeader();
                    }
                }
            } else {
                // The transparent fallback leaves backgroundDark true, so the status bar text and
                // currentColorMode end up set as for a dark background.
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                mTest.setBackgroundColor(Color.TRANSPARENT);
                if (SlitteActivity.Companion.getInstance() != null) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        SlitteActivity.Companion.getInstance().setHeaderBackground(0, 0);
                        SlitteActivity.Companion.getInstance().setHeaderTextColor(Color.WHITE);
                    } else {
                        SlitteActivity.Companion.getInstance().showHideOfflineHeader();
                    }
                }
            }

            SlitteApp.Companion.setStatusBarTextColor(getActivity(), backgroundDark);
            currentColorMode = backgroundDark ? 1 : 0;
        }
    }

    /**
     * Re-injects the header. For injected-header tabs, it also moves the refresh spinner and the
     * progress bar below the current action bar height.
     */
    public void recalculateView() {
        if (getWebView() != null) {
            getWebView().injectHeader();
            if (mTab != null && mTab.isInjectHeader() && m_webView != null && mpbURLTabLoading != null) {
                m_webView.setProgressViewOffset( true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() +50);
                RelativeLayout.LayoutParams  lpr = (RelativeLayout.LayoutParams ) mpbURLTabLoading.getLayoutParams();
                lpr.setMargins(0, ActionBarManager.getActionBarHeight(), 0, 0);
                mpbURLTabLoading.setLayoutParams(lpr);
            }
        }
    }

    /**
     * Forces a new layout pass by setting the bottom margin to 10 and restoring the old margin 100
     * ms later. The delayed handler uses the calling thread's looper, so this must be called from
     * a looper thread such as the main one.
     */
    public void forceRerenderWebview() {
        try {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
            final Integer oldBottomMargin = lp.bottomMargin;
            lp.bottomMargin = 10;
            m_webView.setLayoutParams(lp);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();
                    lp.bottomMargin = oldBottomMargin;
                    m_webView.setLayoutParams(lp);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches and destroys the inner web view, then unregisters from the EventBus. Each step has
     * its own catch, so a failure while destroying still lets unregistering run.
     */
    @Override
    public void onDestroy() {
        try {
            if (m_webView != null) {
                ChaynsWebView wv = m_webView.getRefreshView();
                m_webView.removeView(wv);
                wv.removeAllViews();
                wv.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only logs and returns early when the tab or its URL is missing. For chayns ID tapps, it
     * makes the root background transparent (colour 0).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState war nicht null");
        }

        if (mTab == null) {
            Log.w(TAG, "onActivityCreated - Args waren null!");
            return;
        }

        if (TextUtils.isEmpty(mTab.getUrl())) {
            Log.w(TAG, "onActivityCreated - Kein URLTab");
            return;
        }

        if (mTab != null && mTab.isChaynsIdTapp() && getView() != null) {
            getView().setBackgroundColor(0);
        }
    }

    /**
     * Used for the offline header. With hide true, the root gets the fragment top margin and the
     * web view 0. With hide false, the root gets 0 and the web view is offset by the status bar
     * height. The hideHeader field is not changed.
     */
    public void resizeOfflineHeaderFragment(boolean hide) {
        if (mTest == null) {
            return;
        }
        int marginTop = 0;
        if (hide) {
            marginTop = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
        }
        int marginTopIcon = 0;
        if (!hide) {
            marginTopIcon = SlitteApp.Companion.getStatusBarHeight();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTest.getLayoutParams();
        params.topMargin = marginTop;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = marginTopIcon;
        if (m_webView != null) {
            m_webView.setLayoutParams(lp);
        }
    }

    /**
     * Works only in SlitteActivity and only when the requested state differs from hideHeader, so
     * repeated calls with the same value do nothing. Hiding also sets the status bar colour and
     * text colour from the dark-mode state.
     */
    public void resizeHeaderFragment(boolean hideHeader) {
        if (mTest == null || !(getActivity() instanceof SlitteActivity) || this.hideHeader == hideHeader) {
            return;
        }
        this.hideHeader = hideHeader;
        int marginTop = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
        int marginTopIcon = 0;
        if (this.hideHeader) {
            marginTop = 0;
            marginTopIcon = SlitteApp.Companion.getStatusBarHeight();

            boolean backgroundDark = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);
            SlitteApp.Companion.setStatusBarColor(getActivity(), backgroundDark);
            SlitteApp.Companion.setStatusBarTextColor(getActivity(), backgroundDark);
        }

        if (mTest != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTest.getLayoutParams();
            params.topMargin = marginTop;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = marginTopIcon;
            if (m_webView != null) {
                m_webView.setLayoutParams(lp);
            }
        }
    }
    /**
     * True between onResume and onPause; onScroll ignores events while it is false.
     */
    private boolean mTappVisibile;

    /**
     * Makes this tapp the current one when it was preloaded and is now visible. It then resumes or
     * registers the web view and delivers queued push notifications to the page.
     */
    @Override
    public void onResume() {
        super.onResume();

        mTappVisibile = true;
        // The tapp becomes current only when it is visible in a live SlitteActivity, the smart
        // client is hidden, and the preload status map holds true for its ID.
        if(mTab != null && this.isVisible() && getActivity() instanceof SlitteActivity && (SlitteActivity.Companion.getInstance() == null || !SlitteActivity.Companion.getInstance().isSmartClientVisible()) && SlitteActivity.Companion.getInstance() != null) {
            if (SlitteActivity.Companion.getInstance().getPreLoadPagesStatus().containsKey(mTab.getTappID())) {
                if (SlitteActivity.Companion.getInstance().getPreLoadPagesStatus().get(mTab.getTappID())) {
                    SlitteApp.Companion.setCurrentTappId(mTab.getTappID());
                    TabManager.getINSTANCE().setCurrentTappId(mTab.getTappID());
                    SlitteActivity.Companion.getInstance().getCustomBottomNavigationView().selectTapp(mTab.getTappID());
                }
            }
        }

        if (getWebView() != null) {
            try{
                // Only a visible, non-kiosk fragment resumes the web view's timers. Otherwise the
                // web view is registered on the EventBus, which onPause reverses only in kiosk
                // mode.
                if (!m_IamKioskMode) {
                    if (this.isVisible()){
                        getWebView().resumeTimers();
                        getWebView().onResume();
                    }else {
                        try {
                            EventBus.getInstance().register(getWebView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        EventBus.getInstance().register(getWebView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Grouped notifications for this tapp are taken out of the message manager only while
            // the page is not loading, so they stay queued for a later resume. Each is dispatched
            // to the page as a 'chaynsPush' CustomEvent whose chaynsData is the model's JSON.
            if (mTab != null && mTab.getTappID() > 0) {

                if (m_webView != null && m_webView.getRefreshView() != null && !m_webView.getRefreshView().isWebViewLoading()) {
                    ArrayList<JsonPushEventModel> groupedNotifications = C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(String.valueOf(mTab.getTappID()));
                    if (groupedNotifications != null && groupedNotifications.size() > 0) {
                        for (JsonPushEventModel jsonPushEventModel : groupedNotifications) {
                            if (jsonPushEventModel != null) {
                                String jsString = "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});" +
                                        "if (typeof chaynsEventPush != 'undefined'){chaynsEventPush.chaynsData = " + new Gson().toJson(jsonPushEventModel) + ";window.dispatchEvent(chaynsEventPush);}";
                              getWebView().evaluateJavascript(jsString, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue. For example, 0xFF336699 with
     * ratio 0.5 gives alpha round(127.5) = 128, so 0x80336699.
     */
    private int getColorWithAlpha(int color, float ratio) {
        int red;
        int blue;
        int green;
        int newAlpha;
        int newColor;
        float alpha;
        alpha = Color.alpha(color);
        red = Color.red(color);
        blue = Color.blue(color);
        green = Color.green(color);
        newAlpha = Math.round(alpha * ratio);
        newColor = Color.argb(newAlpha, red, green, blue);
        return newColor;
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions above the request.
     * For a 4000×3000 image and 1000×750 request: the halves are 2000 and 1500, step 1 passes so
     * the value becomes 2, then 1500/2 = 750 is not above 750, so it returns 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first only fills outWidth and outHeight for the sample-size
     * calculation, and the second decodes the pixels at that reduced size.
     */
    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Pauses the web view (or unregisters it in kiosk mode), then always saves its tab and state
     * into a fresh bundle. onCreateView and initLoadUrl later restore from that bundle.
     */
    @Override
    public void onPause() {
        super.onPause();
        mTappVisibile = false;
        if (getWebView() != null) {
            try {
                if (!m_IamKioskMode) {
                    // Timers are paused only if the app is still in the background after one
                    // second, so a quick switch between screens inside the foreground app keeps
                    // them running.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SlitteApp.Companion.isAppForeground() && getWebView() != null) {
                                getWebView().pauseTimers();
                            }
                        }
                    }, 1000);
                    getWebView().onPause();
                } else {
                    try {
                        EventBus.getInstance().unregister(getWebView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Each pause replaces the previous bundle, so only the latest state is kept.
            m_webViewBundle = new Bundle();
            Tab tab = (Tab)getWebView().getTag();
            m_webViewBundle.putParcelable("TAB_ARGS_PARCEL", tab);
            getWebView().saveState(m_webViewBundle);
        }
    }

    public ChaynsWebView getWebView() {
        if (m_webView != null) {
            return m_webView.getRefreshView();
        }
        return null;
    }

    public ChaynsSwipeToRefreshWebView getRefreshableView() {

        return m_webView;
    }

    /**
     * False both when the refresh wrapper is disabled and when no view exists yet.
     */
    public boolean getRefreshableViewEnabled() {
        if (m_webView != null) {
            return m_webView.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Also updates the web view's tag when it exists, since load checks and state saving read the
     * tab from that tag.
     */
    public void setTab(Tab tab) {
        this.mTab = tab;
        if (getWebView() == null) {
            return;
        }
        getWebView().setTag(mTab);
    }

    /**
     * Only takes effect if called before onCreateView builds the view, because the flag is read
     * nowhere else.
     */
    public void forceLoad() {
        m_forceReload = true;
    }

    /**
     * Leaving the top switches the header colour on, and returning to y = 0 switches it off. The
     * negated delta goes to the activity unless the menu is open; for example, a move from 120 to
     * 150 sends onTappScroll(-30, 150).
     */
    @Override
    public void onScroll(int x, int y) {
        if (!mTappVisibile){
            return;
        }

        if (SlitteActivity.Companion.getInstance() != null && mTab != null) {
            if (lastScrollY == 0) {
                SlitteActivity.Companion.getInstance().changeHeaderColor(true);
            } else if (y == 0) {
                SlitteActivity.Companion.getInstance().changeHeaderColor(false);
            }
        }

        SlitteActivity activity = null;
        if (getActivity() instanceof SlitteActivity) {
            activity = (SlitteActivity) getActivity();
        }
        if (activity != null) {
           if (!TabManager.getINSTANCE().getMenuOpened()) {
                int diff = y - lastScrollY;
                activity.onTappScroll(-diff, y);
            }
        }
        lastScrollY = y;
        checkHeaderLogo(true);
    }

    /**
     * Shows the header logo above the threshold dimension and hides it below. At exactly the
     * threshold, the logo is left as it is. Without any context, the threshold is 0.
     */
    public void checkHeaderLogo(boolean animate) {
        int threshold = 0;
        if (SlitteApp.Companion.getAppContext() != null) {
            threshold = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.show_header_logo_threshold);
        } else if (getActivity() != null) {
            threshold = (int) getActivity().getResources().getDimension(R.dimen.show_header_logo_threshold);
        }
        SlitteActivity slitteActivity = SlitteActivity.Companion.getInstance();
        if (slitteActivity == null) {
            return;
        }
        if (lastScrollY > threshold) {
            slitteActivity.showHeaderLogo(true, animate);
        } else if (lastScrollY < threshold) {
            slitteActivity.showHeaderLogo(false, animate);
        }
    }

    /**
     * Intercom hosts only get the token check. In SlitteActivity it also refreshes the logo
     * without animation, loads or notifies via the token check, reapplies colours, and reports the
     * current scroll as if scrolled from the top; for example, scrollY 300 sends
     * onTappScroll(-300, 300).
     */
    public void onVisible() {
        FragmentActivity activity = getActivity();

        if (activity instanceof IntercomThreadActivity) {
            checkReloadOnRenewToken();
        }
        if (!(activity instanceof SlitteActivity)) {
            return;
        }
        final SlitteActivity slitteActivity = (SlitteActivity) activity;
        checkHeaderLogo(false);
        ChaynsWebView webView = getWebView();
        if (webView == null) {
            return;
        }
        checkReloadOnRenewToken();
        setBackgroundColor();

        int scrolly = webView.getScrollY();
        if (scrolly > 0) {
            webView.scrollTo(0, scrolly);
            slitteActivity.onTappScroll(-scrolly, scrolly);
        } else {
            webView.scrollTo(0, 0);
            slitteActivity.onTappScroll(0, 0);
        }
    }

    /**
     * While the tab has never loaded, an expired token keeps the placeholder visible and blocks
     * loading. Otherwise the page is first asked to handle a token change, and the URL is loaded
     * only when that call returns false. An already loaded tab is only notified of the token
     * change.
     */
    public void checkReloadOnRenewToken() {

        Tab tab = getTab();
        if (tab == null) {
            return;
        }
        int tappId = tab.getTappID();
        if (!tab.isUrlLoaded() && !loadedFirst) {
            if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().isWebTokenExpired()) {
                // Logs the warning only on the first blocked attempt of each expiry; repeated
                // checks stay silent until a load resets the flag.
                if (!wasTokenExpired) {
                    String personId = LoginManager.Companion.getInstance().getPersonID();
                    if (personId == null) {
                        personId = "null";
                    }
                    Log.w(TAG, "Token expired. Prevent loading Tapp.", new LogstashData().setPersonId(personId).add("tappId", tappId));
                }
                wasTokenExpired = true;
                if (m_itvTappImage != null) {
                    m_itvTappImage.setVisibility(View.VISIBLE);
                }

            } else {
                if (m_itvTappImage != null) {
                    m_itvTappImage.setVisibility(View.GONE);
                }

                boolean calledCall66 = false;

                if (getWebView() != null && getWebView().getChaynsWebView() != null) {
                    calledCall66 = getWebView().getChaynsWebView().checkAccessTokenChange();
                }


                if (!calledCall66) {
                    initLoadUrl(tab);
                }

                if (wasTokenExpired) {
                    String personId = LoginManager.Companion.getInstance().getPersonID();
                    if (personId == null) {
                        personId = "null";
                    }
                    Log.i(TAG, "Reload Tapp after token expired.", new LogstashData().setPersonId(personId).add("tappId", tappId).add("call66Executed", calledCall66));
                    wasTokenExpired = false;
                }
            }
        } else {
            // nothing to do by calling callback accessToken change
            if (getWebView() != null) {
                getWebView().getChaynsWebView().checkAccessTokenChange();
                wasTokenExpired = false;
            }
        }

    }

    /**
     * Stores the mode and applies it to an existing web view. A web view created later gets it in
     * onCreateView.
     */
    public void setIamKioskMode(boolean kioskMode) {
        m_IamKioskMode = kioskMode;
        if (getWebView() == null) {
            return;
        }
        getWebView().setKioskMode(m_IamKioskMode);
    }

    @Override
    public int getFABMargin() {
        return 0;
    }

    /**
     * Stores the flag in menuOpend. onScroll checks the tab manager's menu state instead.
     */
    @Override
    public void setMenuOpened(boolean menuOpend) {
        this.menuOpend = menuOpend;
    }

    /**
     * Last vertical offset seen in onScroll, with 0 meaning the top of the page.
     * setBackgroundColor and checkHeaderLogo read it.
     */
    private int lastScrollY;

    /**
     * Scrolls the web view to the absolute offset and refreshes the header logo without animation.
     */
    @Override
    public void scrollView(int offset) {
        if (getWebView() == null) {
            return;
        }
        getWebView().scrollTo(0, offset);
        checkHeaderLogo(false);
    }
}
