// Stand-in for the Kontakt.io Android SDK (not served by any registry): a list of device configurations from the cloud.
package com.kontakt.sdk.android.cloud.response.paginated;

import com.kontakt.sdk.android.common.model.Config;

import java.util.List;

public class Configs {
    private final List<Config> content;

    public Configs(List<Config> content) {
        this.content = content;
    }

    public List<Config> getContent() {
        return content;
    }
}
