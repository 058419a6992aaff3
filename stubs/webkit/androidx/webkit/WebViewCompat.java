// Stand-in for androidx.webkit (not served by the registry here): reads the chrome client of a WebView.
package androidx.webkit;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewCompat {

    public static WebChromeClient getWebChromeClient(WebView webView) {
        return webView.getWebChromeClient();
    }
}
