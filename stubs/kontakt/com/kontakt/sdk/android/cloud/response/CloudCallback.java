// Stand-in for the Kontakt.io Android SDK (not served by any registry): result of a Kontakt cloud call.
package com.kontakt.sdk.android.cloud.response;

public interface CloudCallback<T> {
    void onSuccess(T response, CloudHeaders headers);

    void onError(CloudError error);
}
