/*
 * Keeps a list of AppCacheValue entries, each with a string key, a type and tapp ids, saved as
 * Gson JSON in a single preference. The singleton loads the list once when it is created, setValue
 * replaces any matching entry and rewrites the whole preference, and checkCache drops, on a
 * background thread, entries tied to none of the tapp ids TabManager reports. How a lookup matches
 * depends on the type: PUBLIC matches on the key alone, PRIVATE also needs the exact tapp id, and
 * PROTECTED accepts the entry's own id or any id in its list.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.Renrivo.android.slitte.data.model.AppCacheValue;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppCacheManager {

    public static final String PREF_APP_CACHE = "PREF_APP_CACHE";
    private static AppCacheManager INSTANCE;

    /**
     * Static and overwritten by each getINSTANCE call, so saving uses whichever context was passed
     * most recently.
     */
    private static Context context;

    private ArrayList<AppCacheValue> m_appCache;
    private Type m_cacheType;
    private Gson m_gson = new Gson();

    private AppCacheManager() {

        // Reads the static context, which is why getINSTANCE assigns it before constructing; with
        // no stored preference the list starts empty.
        String json = Preferences.getPreference(context, PREF_APP_CACHE, null);

        m_appCache = new ArrayList<>();
        m_cacheType = new TypeToken<ArrayList<AppCacheValue>>() {
        }.getType();

        if (json != null)
            m_appCache = m_gson.fromJson(json, m_cacheType);


    }


    public static AppCacheManager getINSTANCE(Context pContext) {
        // The context is replaced even when the instance already exists.
        AppCacheManager.context = pContext;
        if (INSTANCE == null)
            INSTANCE = new AppCacheManager();

        return INSTANCE;
    }

    /**
     * Clears only the static reference, so the next getINSTANCE builds a new instance that reloads
     * the list from the preference.
     */
    public void clearInstance() {
        INSTANCE = null;
    }

    /**
     * A null key or type returns null without scanning. Example: for a PROTECTED entry with tappID
     * 5 and tappIDs [7, 9], a lookup with tappId 9 returns that entry, while a PRIVATE entry with
     * tappID 5 is returned only for tappId 5.
     */
    public AppCacheValue getValue(String pKey, int tappId, AppCacheType type) {

        AppCacheValue tempValue = null;
        if (pKey == null || type == null)
            return null;

        // The last matching entry wins
        for (int x = 0; x < m_appCache.size(); x++) {
            if (m_appCache.get(x).getKey().equals(pKey) && m_appCache.get(x).getType() == type) {
                switch (m_appCache.get(x).getType()) {
                    case PROTECTED:
                        if (m_appCache.get(x).getTappID() == tappId) {
                            tempValue = m_appCache.get(x);
                        } else if (m_appCache.get(x).getTappIDs() != null) {
                            for (int y = 0; y < m_appCache.get(x).getTappIDs().size(); y++) {
                                if (m_appCache.get(x).getTappIDs().get(y) == tappId) {
                                    tempValue = m_appCache.get(x);
                                    break;
                                }

                            }

                        }
                        break;
                    case PRIVATE:

                        if (m_appCache.get(x).getTappID() == tappId) {
                            tempValue = m_appCache.get(x);
                        }
                        break;
                    // This branch covers PUBLIC, where the tappId argument is ignored.
                    default:
                        tempValue = m_appCache.get(x);
                        break;
                }

            }

        }

        return tempValue;

    }

    public void setValue(AppCacheValue pValue) {

        if (pValue != null) {

            // Looks up with the new value's own key, tapp id and type, so an existing PROTECTED
            // entry reached through its id list is found too.
            AppCacheValue oldValue = getValue(pValue.getKey(), pValue.getTappID(), pValue.getType());

            // ArrayList.remove(Object) removes the first element equal to the old value.
            if (oldValue != null)
                m_appCache.remove(oldValue);


            // A value with a null object works as a delete: the old entry is removed, nothing is
            // added, and the list is still saved.
            if (pValue.getObject() != null) {

                // If the old entry was matched under a different id, the new value takes over the
                // old tappID; e.g. setting under id 9 on an entry owned by 5 stores it with tappID
                // 5.
                if (oldValue != null && pValue.getTappID() != oldValue.getTappID()) {
                    pValue.setTappID(oldValue.getTappID());

                }
                m_appCache.add(pValue);
            }

            // The whole list is serialized into the preference on every call that gets this far.
            saveAppCache();

        }
    }

    public void checkCache() {

        CheckAppCacheTask checkAppCache = new CheckAppCacheTask();
        // Runs on the shared thread pool instead of the default serial AsyncTask executor.
        checkAppCache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveAppCache() {
        String json = m_gson.toJson(m_appCache);

        Preferences.setPreference(context, PREF_APP_CACHE, json);
    }

    private class CheckAppCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is pruned when the cache is empty or TabManager returns null.
            if (m_appCache != null && m_appCache.size() > 0) {

                ArrayList<Integer> tappIds = TabManager.getINSTANCE().getTappIds();
                if (tappIds != null) {

                    ArrayList<AppCacheValue> removeValues = null;
                    // Create list with unused cache values.
                    for (int i = 0; i < m_appCache.size(); i++) {
                        boolean gefunden = false;
                        for (int j = 0; j < tappIds.size(); j++) {

                            // Example: with tab ids [3, 8], an entry with tappID 3 is kept, a
                            // PROTECTED entry with tappID 4 and tappIDs [8] is kept, and a PRIVATE
                            // entry with tappID 4 is removed.
                            if (m_appCache.get(i).getTappID() == tappIds.get(j)) {
                                gefunden = true;
                                break;
                            }
                            if (m_appCache.get(i).getType() == AppCacheType.PROTECTED && m_appCache.get(i).getTappIDs() != null) {
                                for (int y = 0; y < m_appCache.get(i).getTappIDs().size(); y++) {
                                    if (tappIds.get(j).equals(m_appCache.get(i).getTappIDs().get(y))) {
                                        gefunden = true;
                                        break;
                                    }
                                }
                            }

                        }

                        // Unmatched entries are collected first and removed after the scan, so
                        // index i stays valid while the loop runs.
                        if (!gefunden) {
                            if (removeValues == null)
                                removeValues = new ArrayList<>();
                            removeValues.add(m_appCache.get(i));

                        }
                    }
                    // Remove unused cache values.
                    if (removeValues != null) {
                        for (int i = 0; i < removeValues.size(); i++) {
                            m_appCache.remove(removeValues.get(i));
                        }
                        // The preference is rewritten only when at least one entry was removed.
                        saveAppCache();
                    }


                }
            }
            return null;
        }
    }

    /**
     * Gson stores these constants as the strings "0", "1" and "2" rather than their names, so
     * renaming a constant does not change the saved form but changing one of these values does.
     */
    public enum AppCacheType {
        @SerializedName("0")
        PUBLIC,

        @SerializedName("1")
        PROTECTED,

        @SerializedName("2")
        PRIVATE;
    }

}
