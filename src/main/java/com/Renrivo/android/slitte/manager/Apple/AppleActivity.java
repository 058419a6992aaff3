/*
 * Shows an Apple sign-in page in a WebView and catches the redirect that carries the authorization
 * code. onCreate reads the authorization URL from the launching intent, tints the action bar, back
 * arrow and status bar, then loads the URL with JavaScript on. OAuthWebViewClient checks each
 * navigation: when its host equals the host of the redirect_uri query parameter in the starting
 * URL and it has a non-empty code, it posts OnAppleLoggedInEvent with that code and closes the
 * activity. The up button also posts the event, with a null code, before closing.
 */
package com.Renrivo.android.slitte.manager.Apple;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;

public class AppleActivity extends AppCompatActivity {

    public static final String TAG = AppleActivity.class.getName();
    /**
     * Intent extra key for the authorization URL; it is read in onCreate and read again on every
     * navigation to find the expected redirect host.
     */
    public static final String APPLE_URL_EXTERN = "APPLE_URL_EXTERN";
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insta);

        final Intent intent = getIntent();
        String url = null;
        // Without this extra, url stays null and is still passed to loadUrl.
        if (intent != null && intent.hasExtra(APPLE_URL_EXTERN)) {
            url = intent.getStringExtra(APPLE_URL_EXTERN);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));
            Spannable mActionBarTitleText = new SpannableString(this.getSupportActionBar().getTitle());  //Create custom action bar text using spans
            final String actionVersionText = "";
            mActionBarTitleText.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, mActionBarTitleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            getSupportActionBar().setTitle(actionVersionText);
        }

        //For back imageview
        final Resources res = getResources();
        final Drawable backImage = res.getDrawable(R.drawable.ic_arrow_back); //For back-imageview

        // The back arrow takes the default scheme color when isChaynsApp is true, otherwise the
        // menu-active icon color.
        if (SlitteApp.Companion.isChaynsApp()) {
            backImage.setColorFilter(SlitteApp.Companion.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            backImage.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
        }

        //Action bar setting
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(true);
            action_bar.setHomeAsUpIndicator(backImage);
        }

        SlitteApp.Companion.setStatusBarColor(this, Color.parseColor("#F9F9F9"));
        // && binds tighter than ||, so dark mode is on if the system is dark, or if a
        // SlitteActivity instance exists and its location color mode is DARK; the null check keeps
        // the getter from being called on a missing instance.
        boolean darkMode = SlitteApp.Companion.isDarkModeOn(this) || SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK;
        SlitteApp.Companion.setStatusBarTextColor(this, darkMode);

        //Set up the WebView
        mWebView = findViewById(R.id.instaWebview);

        //Disable scrollbars
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        //Set callback to interrupt the loading
        mWebView.setWebViewClient(new OAuthWebViewClient());

        //Enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        //Load Authorization-Url
        mWebView.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");

        final int itemId = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate; the event is posted before finish
        // so listeners learn the flow ended, with a null code and true flag, unlike the redirect
        // path, which passes the code and false.
        if (itemId == android.R.id.home) {
            final OnAppleLoggedInEvent event = new OnAppleLoggedInEvent(null, true);
            EventBus.getInstance().post(event);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static class so it can call the activity's getIntent and finish.
     */
    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            try {
                Uri currentUri = Uri.parse(url);
                String currentUrl = currentUri.getAuthority();
                // Any parse failure, including a missing extra or missing redirect_uri, lands in
                // the catch and falls through to return false.
                String redirUrl = Uri.parse(Uri.parse(getIntent().getStringExtra(APPLE_URL_EXTERN)).getQueryParameter("redirect_uri")).getAuthority();
                String code = currentUri.getQueryParameter("code");
                // Example: if redirect_uri has host h and the page navigates to a URL with host h
                // and code=abc, the hosts match and "abc" is posted; a URL on another host, or
                // with an empty code, is left to load.
                if (code != null && !TextUtils.isEmpty(code) && redirUrl != null && redirUrl.equals(currentUrl)) {
                    EventBus.getInstance().post(new OnAppleLoggedInEvent(code, false));
                    finish();
                    // Returning true stops the WebView from loading the redirect page itself.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // false lets the WebView load the URL as usual.
            return false;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favIcon) {
            super.onPageStarted(webView, url, favIcon);

        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

        }
    }

}
