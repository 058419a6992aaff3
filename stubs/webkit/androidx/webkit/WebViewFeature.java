// Stand-in for androidx.webkit (not served by the registry here): asks whether the device's WebView offers a feature.
package androidx.webkit;

public class WebViewFeature {

    public static final String GET_WEB_CHROME_CLIENT = "GET_WEB_CHROME_CLIENT";

    public static boolean isFeatureSupported(String feature) {
        // android.webkit.WebView#getWebChromeClient exists from API 26 on
        return GET_WEB_CHROME_CLIENT.equals(feature) && android.os.Build.VERSION.SDK_INT >= 26;
    }
}
