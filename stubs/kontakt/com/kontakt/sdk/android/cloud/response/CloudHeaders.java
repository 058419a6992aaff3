// Stand-in for the Kontakt.io Android SDK (not served by any registry): the HTTP headers of a cloud answer.
package com.kontakt.sdk.android.cloud.response;

import java.util.List;
import java.util.Map;

public class CloudHeaders {
    private final Map<String, List<String>> headers;

    public CloudHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    @Override
    public String toString() {
        return String.valueOf(headers);
    }
}
