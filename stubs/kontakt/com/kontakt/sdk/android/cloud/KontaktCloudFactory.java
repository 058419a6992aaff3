// Stand-in for the Kontakt.io Android SDK (not served by any registry): creates the Kontakt cloud client.
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.common.KontaktSDK;

public final class KontaktCloudFactory {
    private KontaktCloudFactory() {
    }

    /** A client that sends the API key given to {@link KontaktSDK#initialize(String)}. */
    public static KontaktCloud create() {
        return new KontaktCloud(KontaktSDK.getApiKey());
    }
}
