/*
 * Wraps a ChaynsWebView in a pull-to-refresh layout along with a tapp placeholder view, progress
 * bar and floating button. Each createRefreshableView override builds the web view, and the richer
 * ones hand this object to it; callback() turns the refresh spinner off. onRefresh shows the
 * placeholder, resets the web view and reloads the Tab stored in its tag with caching disabled.
 * restoreState rebuilds the web view from a saved bundle, re-tags it with the Tab and hides the
 * placeholder.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.widgets.BaseSwipeToRefresh;
import com.Renrivo.android.slitte.widgets.CounterFab;

public class ChaynsSwipeToRefreshWebView
        extends BaseSwipeToRefresh<ChaynsWebView, RelativeLayout, ProgressBar, CounterFab,
        IChaynsWebView.CallBridge> implements SwipeRefreshLayout.OnRefreshListener, ICallback {


    private ImageView m_itvTappImage;
    /**
     * Shown on every refresh and hidden after a restore; restoreState null-checks it because the
     * attribute constructor may receive null.
     */
    private View rlTappPlaceholderContainer;
    private Context context;

    public ChaynsSwipeToRefreshWebView(Context context, RelativeLayout tappPlaceholder,
                                       ProgressBar progressBar, CounterFab fab,
                                       IChaynsWebView.CallBridge callBridge, Tab tab) {
        super(context, tappPlaceholder, progressBar, fab, callBridge, tab);
        rlTappPlaceholderContainer = tappPlaceholder;
        // The tapp preview image is looked up inside the placeholder, so the placeholder layout
        // must contain itvTappBackground.
        m_itvTappImage = tappPlaceholder.findViewById(R.id.itvTappBackground);
        this.context = context;
        // Registers itself so a pull gesture calls onRefresh.
        setOnRefreshListener(this);
    }

    /**
     * Sets only the placeholder, leaving the image view and context unset, and registers no
     * refresh listener.
     */
    public ChaynsSwipeToRefreshWebView(Context context, AttributeSet attrs,
                                       RelativeLayout tappPlaceholder) {
        super(context, attrs);
        this.rlTappPlaceholderContainer = tappPlaceholder;
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context) {
        return new ChaynsWebView(context);
    }

    /**
     * Creates the ChaynsWebView for the given tapp placeholder and tab.
     *
     * @param context         App context.
     * @param tappPlaceholder View containing the preview image for the tapp.
     * @param tab             Tab object, carrying the metadata for the tapp.
     * @return Returns a new ChaynsWebView object.
     */
    @Override
    protected ChaynsWebView createRefreshableView(Context context, RelativeLayout tappPlaceholder,
                                                  Tab tab) {
        // Overwrites the stored placeholder so it matches the one given to the new web view;
        // progress bar, button and call bridge are passed as null.
        rlTappPlaceholderContainer = tappPlaceholder;
        return new ChaynsWebView(context, tappPlaceholder, null, null, this, tab, null);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context, RelativeLayout tappPlaceholder,
                                                  ProgressBar progressBar, CounterFab fab,
                                                  IChaynsWebView.CallBridge callBridge, Tab tab) {
        return new ChaynsWebView(context, tappPlaceholder, progressBar, fab, this, tab, callBridge);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context,
                                                  AttributeSet attributeSet) {
        return new ChaynsWebView(context, attributeSet);
    }

    /**
     * Reloads the current tapp when a pull-to-refresh is triggered.
     */
    @Override
    public void onRefresh() {
        // On web views flagged for caching problems the app cache is cleared before reloading.
        if (SlitteApp.Companion.isWebViewWithKnownCachingIssues()) {
            SlitteApp.Companion.clearCache();
        }

        rlTappPlaceholderContainer.setVisibility(View.VISIBLE);

        // The preview image is shown only in the chayns app and only when the web view is tagged
        // with a Tab.
        if (SlitteApp.Companion.isChaynsApp() && getRefreshView().getTag() instanceof Tab &&
                getRefreshView().getTag() != null) {
            m_itvTappImage.setVisibility(View.VISIBLE);
        }
        final Tab currentTab;
        // Without a Tab tag nothing reloads, yet the spinner is still switched on below and stays
        // on until callback() runs.
        if (getRefreshView().getTag() instanceof Tab && getRefreshView().getTag() != null) {
            currentTab = (Tab) getRefreshView().getTag();
            getRefreshView().reset();
            // After the reset the web view is re-added as the only child of a NestedScrollView
            // parent.
            if (getRefreshView().getParent() instanceof NestedScrollView) {
                NestedScrollView sv = (NestedScrollView) getRefreshView().getParent();
                if (sv != null) {
                    sv.removeAllViews();
                    sv.addView(getRefreshView());
                }
            }
            getRefreshView().setBackgroundColor(Color.TRANSPARENT);

            // Clears the watchdog and stops the BLE person search so neither keeps running across
            // the reload.
            getRefreshView().getChaynsWebView().setWatchDog(null);
            getRefreshView().getChaynsWebView().startBlePersonSearch(false, null, 0, null);
            // LOAD_NO_CACHE makes the reload fetch fresh content instead of the cached page.
            getRefreshView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            final String tappUrl = currentTab.getUrl();
            String urlToLoad;
            // The chayns app reloads the tab's base URL; other builds reload the current URL,
            // keeping the page the user navigated to.
            if (SlitteApp.Companion.isChaynsApp()) {
                urlToLoad = tappUrl;
            } else {
                urlToLoad = getRefreshView().getUrl();
            }

            // The callback passed to loadUrl removes the tapp's URL parameter, looked up by the
            // tab's id.
            getRefreshView().loadUrl(urlToLoad, new ICallback() {
                @Override
                public void callback() {
                    if (currentTab != null) {
                        final int tappID = currentTab.getTappID();
                        SlitteApp.Companion.removeTappURLParam(tappID);
                    }
                }
            });
        }

        // Turned off again only through callback().
        setRefreshing(true);
    }

    @Override
    public void callback() {
        setRefreshing(false);
    }

    /**
     * The flag goes straight to setEnabled, so true enables pulling to refresh and false disables
     * it.
     */
    public void disablePullToRefresh(boolean disableSwipeToRefresh) {
        setEnabled(disableSwipeToRefresh);
    }

    public boolean getRefreshableViewEnabled() {
        return isEnabled();
    }

    /**
     * The bundle must hold a Tab parcel under "TAB_ARGS_PARCEL"; without it the tag becomes null
     * and a later onRefresh reloads nothing.
     */
    public void restoreState(Bundle savedInstance) {

        getRefreshView().restoreState(savedInstance);
        getRefreshView().setVisibility(View.VISIBLE);
        getRefreshView().setRestoredState(true);

        Tab tab = savedInstance.getParcelable("TAB_ARGS_PARCEL");
        getRefreshView().setTag(tab);

        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For a user agent holding "Chrome/96.0.4664.104 Mobile" the substrings give "96.0.4664.104"
     * and the split yields 96; a missing "Chrome" or space throws and returns 0.
     */
    private int getWebviewMajorVersion() {
        try {
            String userAgent = getRefreshView().getSettings().getUserAgentString();
            userAgent = userAgent.substring(userAgent.indexOf("Chrome"));
            userAgent = userAgent.substring(userAgent.indexOf("/") + 1, userAgent.indexOf(" "));
            return Integer.parseInt(userAgent.split("\\.")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
