/*
 * Keeps an in-memory copy of the webview resource list that is stored as JSON in preferences, and
 * looks up entries by URL. The singleton loads the list when it is first created and then
 * registers with the app event bus. From then on each OnWebviewResourcesChanged event rereads the
 * preference and replaces the whole list. Builder.build only forces that first creation.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.data.model.WebviewResources;
import com.Renrivo.android.slitte.events.OnWebviewResourcesChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class ResourceManager {

    private static ResourceManager INSTANCE;
    private WebviewResources m_wvResources;

    private ResourceManager() {

        loadWebviewResources();

        // Registration happens after the initial load; from then on the bus holds a reference to
        // this instance.
        EventBus.getInstance().register(this);
    }

    public static ResourceManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ResourceManager();
        }
        return INSTANCE;
    }

    /**
     * Only drops the static reference. The next getINSTANCE call builds a new instance, which
     * reloads the list from preferences.
     */
    public void clearINSTANCE() {
        INSTANCE = null;
    }

    @Subscribe
    public void onWebviewRessourcesChanged(OnWebviewResourcesChanged event) {
        loadWebviewResources();
    }

    public WebviewResource getResource(String url) {
        // Returns null for a null url, a missing or empty list, or no match. The comparison
        // ignores case, and when URLs repeat, the first entry in list order wins.
        if (url != null && m_wvResources != null && m_wvResources.getResources() != null && m_wvResources.getResources().size() > 0) {
            for (WebviewResource resource : m_wvResources.getResources()) {
                if (url.equalsIgnoreCase(resource.getUrl())) {
                    return resource;
                }
            }
        }
        return null;
    }


    /* Private methods */

    private void loadWebviewResources() {
        String wvResources = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
        // A missing preference clears the list, so getResource returns null for every URL until
        // resources are stored and the change event arrives.
        if (wvResources != null) {
            m_wvResources = new Gson().fromJson(wvResources, WebviewResources.class);
        } else {
            m_wvResources = null;
        }
    }


    /* Builder */

    public static class Builder {

        public static void build() {
            ResourceManager.getINSTANCE();
        }
    }
}
