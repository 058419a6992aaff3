// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android, not served by any registry): SDK entry point.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
    private static String apiKey;

    private KontaktSDK() {
    }

    /** Keeps the API key that the Kontakt cloud calls send. */
    public static void initialize(String apiKey) {
        KontaktSDK.apiKey = apiKey;
    }

    public static String getApiKey() {
        return apiKey;
    }
}
