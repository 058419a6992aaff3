/*
 * Keeps the list of SubTapp entries as one JSON string in preferences under PREF_SUB_TAPPS. Each
 * operation reads the whole list fresh from preferences and edits it in memory. When something
 * changed, it writes the list back and posts OnSubTappChanged with the new list on the EventBus.
 * Entries are matched by tapp ID, so adding an entry with an existing ID replaces that entry in
 * place.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.events.OnSubTappChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SubTappManager {

    private static SubTappManager INSTANCE;

    public static String PREF_SUB_TAPPS = "PREF_SUB_TAPPS";

    private Gson m_gson;

    private SubTappManager() {
        m_gson = new Gson();
    }

    public static SubTappManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SubTappManager();
        }
        return INSTANCE;
    }

    /**
     * Upsert: the first entry with the same ID is replaced at its position, otherwise the new one
     * is appended. A save and an event follow in both cases.
     */
    public void addSubTapp(SubTapp newSubTapp) {
        if (newSubTapp == null) {
            return;
        }

        ArrayList<SubTapp> subTapps = getSubTapps();

        boolean changed = false;

        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == newSubTapp.getTappID()) {
                subTapps.set(i, newSubTapp);
                changed = true;
                break;
            }
        }

        if (!changed) {
            subTapps.add(newSubTapp);
        }

        saveSubTapps(subTapps);
        EventBus.getInstance().post(new OnSubTappChanged(subTapps));
    }

    public SubTapp getSubTapp(int subTappID) {
        ArrayList<SubTapp> subTapps = getSubTapps();
        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == subTappID) {
                return subTapps.get(i);
            }
        }
        return null;
    }

    /**
     * Only the first matching entry is removed. If nothing matches, nothing is saved or posted.
     */
    public void removeSubTapp(int tappId) {
        ArrayList<SubTapp> subTapps = getSubTapps();

        boolean removed = false;

        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == tappId) {
                subTapps.remove(i);
                removed = true;
                break;
            }
        }

        if (removed) {
            saveSubTapps(subTapps);
            EventBus.getInstance().post(new OnSubTappChanged(subTapps));
        }
    }

    public void checkSubTapps() {
        checkSubTapps(false);
    }

    /**
     * Drops every entry whose checkTapp returns false, passing the flag through. Removal goes
     * through a second list so the index loop over subTapps is not disturbed. Nothing is saved
     * unless at least one entry was dropped.
     */
    public void checkSubTapps(boolean ignoreReplaceParent) {
        ArrayList<SubTapp> subTapps = getSubTapps();

        ArrayList<SubTapp> removeList = new ArrayList<>();

        for (int i = 0; i < subTapps.size(); i++) {
            if (!subTapps.get(i).checkTapp(ignoreReplaceParent)) {
                removeList.add(subTapps.get(i));
            }
        }

        if (removeList.size() > 0) {
            for (int i = 0; i < removeList.size(); i++) {
                subTapps.remove(removeList.get(i));
            }
            saveSubTapps(subTapps);
            EventBus.getInstance().post(new OnSubTappChanged(subTapps));
        }
    }

    /**
     * Returns a new empty list when nothing is stored; if parsing yields null, that null is
     * returned. Each loaded entry is renamed to "SubTapp" plus its ID, so ID 42 gives "SubTapp42".
     * When the flag is false, replace-parent entries keep their stored name.
     */
    public ArrayList<SubTapp> getSubTapps(boolean loadReplaceParentSubTapps) {
        ArrayList<SubTapp> subTapps = new ArrayList<>();

        String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_SUB_TAPPS, null);
        if (json != null) {
            final Type listType = new TypeToken<ArrayList<SubTapp>>() {
            }.getType();
            subTapps = m_gson.fromJson(json, listType);

            if (subTapps != null) {
                for (int i = 0; i < subTapps.size(); i++) {
                    if (loadReplaceParentSubTapps || !subTapps.get(i).isReplaceParent()) {
                        subTapps.get(i).setName("SubTapp" + subTapps.get(i).getTappID());
                    }
                }
            }
        }

        return subTapps;
    }

    public ArrayList<SubTapp> getSubTapps() {
        return getSubTapps(true);
    }

    /**
     * A null list stores a null preference value.
     */
    private void saveSubTapps(ArrayList<SubTapp> changed) {
        String json = null;
        if (changed != null) {
            json = m_gson.toJson(changed);
        }
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_SUB_TAPPS, json);
    }
}
