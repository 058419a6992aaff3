package com.Renrivo.android.slitte.manager.Instagram;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * Shows the Instagram login page and hands the authorization code to the login screen.
 */
public class InstaActivity extends AppCompatActivity {

    public static final String TAG = InstaActivity.class.getName();
    public static final String INSTA_URL_EXTERN = "INSTA_URL_EXTERN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insta);

        final Intent intent = getIntent();
        String url = null;
        if (intent != null && intent.hasExtra(INSTA_URL_EXTERN)) {
            url = intent.getStringExtra(INSTA_URL_EXTERN);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = findViewById(R.id.instaWebview);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up counts as a cancelled login: the event carries no code and the cancel flag set.
            EventBus.getInstance().post(new OnInstaLoggedInEvent(null, true));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Any page the login leads to with a non-empty code parameter ends the login.
            String code = Uri.parse(url).getQueryParameter("code");
            if (!TextUtils.isEmpty(code)) {
                EventBus.getInstance().post(new OnInstaLoggedInEvent(code, false));
                finish();
                // true keeps the WebView from loading the redirect page.
                return true;
            }
            return false;
        }
    }
}
