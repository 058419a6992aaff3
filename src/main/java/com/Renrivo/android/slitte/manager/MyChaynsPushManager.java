/*
 * Keeps one shared in-memory list of push-location entries, stored in preferences as Gson JSON
 * together with a sync timestamp. Entries are either replaced wholesale from a server response or
 * appended locally, and an append resets the timestamp to 0 and starts SlitteDataService with a
 * send request and then a fetch request. One pending callback is fired and cleared when a response
 * is saved or an error is reported. Enable toggles and removals per location are written to
 * preferences at once and also queued in two lock-guarded caches, which saveMyChaynsPushChanges
 * drains on background threads.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Intent;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas;
import com.Renrivo.android.slitte.events.OnPushLocationsSavedEvent;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MyChaynsPushManager
{

    //region :Members

    private static MyChaynsPushManager INSTANCE;
    /**
     * Null means nothing is loaded yet, and loadMyChaynsPushData only reads preferences while it
     * is null.
     */
    MyChaynsPushDatas myChaynsPushDatas;

    /**
     * Holds a single callback, so a later addMyChaynsPushContents call replaces an earlier one
     * that has not fired.
     */
    private MyChaynsCallback myChaynsCallback;

    /**
     * Entries whose enabled flag changed since the last saveMyChaynsPushChanges; created lazily on
     * the first toggle, and additions are guarded by pushDataToUpdateLock.
     */
    private ArrayList<MyChaynsPushData> pushDataToUpdateCache;
    private final Object pushDataToUpdateLock = new Object();
    /**
     * Entries removed since the last flush; an entry found here makes updateMyChaynsPushData
     * remove it instead of toggling it.
     */
    private ArrayList<MyChaynsPushData> pushDataToRemoveCache;
    private final Object pushDataToRemoveLock = new Object();

    //endregion

    //region :Construction

    private MyChaynsPushManager()
    {
        // Restoring here means the first getINSTANCE call already reads preferences.
        loadMyChaynsPushData();
    }

    public static MyChaynsPushManager getINSTANCE()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    //endregion

    //region :Public Methods

    public void clearChaynsPushDatas()
    {
        // Dropping the callback here means a caller waiting on an earlier addMyChaynsPushContents
        // is not notified by a later response.
        myChaynsPushDatas = null;
        myChaynsCallback = null;
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", null);
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0);
    }

    /**
     * A null response or a null data list leaves the list, the timestamp and the callback
     * untouched; otherwise the whole list is replaced by fresh wrappers built from each response
     * element.
     */
    public synchronized void saveMyChaynsPushResponse(MyChaynsPushResponse response)
    {
        if (response != null && response.getData() != null)
        {
            ArrayList<MyChaynsPushData> pushDatas = new ArrayList<MyChaynsPushData>();

            myChaynsPushDatas = new MyChaynsPushDatas();
            for (int i = 0; i < response.getData().size(); i++)
            {
                pushDatas.add(new MyChaynsPushData(response.getData().get(i)));
            }
            myChaynsPushDatas.setDatas(pushDatas);
            int timeStamp = response.getTimestamp();
            // The list is persisted and OnPushLocationsSavedEvent posted before the new timestamp
            // is stored.
            saveMyChaynsPush();
            Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                    "PREF_MYCHAYNS_PUSH_TIMESTAMP", timeStamp);
            if (myChaynsCallback != null)
            {
                // Fired once and then cleared, so the same callback does not run on the next
                // response.
                myChaynsCallback.callbackCall();
                myChaynsCallback = null;
            }
        }
    }

    /**
     * On the error path, a waiting caller is released first, and the reload that follows only
     * takes effect when the in-memory list is null.
     */
    public void continueOnResponseError()
    {
        if (myChaynsCallback != null)
        {
            myChaynsCallback.callbackCall();
            myChaynsCallback = null;
        }
        loadMyChaynsPushData();
    }

    /**
     * The cast requires the content to be a MyChaynsPushData instance; any other implementation
     * throws ClassCastException before anything is stored.
     */
    public void addMyChaynsPushContents(MyChaynsPushContents content, MyChaynsCallback callback)
    {
        ArrayList<MyChaynsPushData> pushDatas = null;
        myChaynsCallback = callback;
        if (myChaynsPushDatas == null)
        {
            myChaynsPushDatas = new MyChaynsPushDatas();
            pushDatas = new ArrayList<MyChaynsPushData>();
        } else
        {
            // The new entry is appended to the existing list object in place.
            pushDatas = myChaynsPushDatas.getDatas();
        }
        pushDatas.add((MyChaynsPushData) content);
        myChaynsPushDatas.setDatas(pushDatas);
        // The zero timestamp is written before either service request is started.
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0);

        // Two separate service starts follow: the send flag SLITTE_MYCHAYNS_PUSH first, then the
        // fetch flag GET_MYCHAYNS_PUSH.
        MyChaynsPushManager.this.sendMyChaynsPush();

        Intent checkIntent = new Intent(SlitteApp.Companion.getAppContext(), SlitteDataService.class);
        checkIntent.putExtra("GET_MYCHAYNS_PUSH", 1);
        try
        {
            // Any exception from starting the service is printed and swallowed, and the method
            // still returns normally.
            SlitteApp.Companion.getAppContext().startService(checkIntent);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null rather than an empty array when nothing is held, and the array holds the same
     * entry objects.
     */
    public MyChaynsPushContents[] getMyChaynsPushContents()
    {
        return convertToMyChaynsPushContent(myChaynsPushDatas);
    }


    public void sendMyChaynsPush()
    {
        Intent checkIntent = new Intent(SlitteApp.Companion.getAppContext(), SlitteDataService.class);
        checkIntent.putExtra("SLITTE_MYCHAYNS_PUSH", 1);
        try
        {
            SlitteApp.Companion.getAppContext().startService(checkIntent);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null argument is ignored; otherwise the given object becomes the in-memory list and is
     * persisted with an event posted.
     */
    public synchronized void saveMyChaynsPush(MyChaynsPushDatas pushDatas)
    {
        if (pushDatas != null)
        {
            myChaynsPushDatas = pushDatas;
            saveMyChaynsPush();
        }
    }

    /**
     * Returns a new container around a new list, but the entries themselves are shared, so
     * changing one entry changes the held data; a null or empty list gives null.
     */
    public MyChaynsPushDatas getMyChaynsPushDatas()
    {
        loadMyChaynsPushData();
        MyChaynsPushDatas myChaynsPushDatas = new MyChaynsPushDatas();
        if (this.myChaynsPushDatas != null && this.myChaynsPushDatas.getDatas() != null
                && this.myChaynsPushDatas.getDatas().size() != 0)
        {
            ArrayList<MyChaynsPushData> pushDatas = new ArrayList<MyChaynsPushData>();
            for (int i = 0; i < this.myChaynsPushDatas.getDatas().size(); i++)
            {
                pushDatas.add(this.myChaynsPushDatas.getDatas().get(i));
            }
            myChaynsPushDatas.setDatas(pushDatas);
            return myChaynsPushDatas;
        } else
        {
            return null;
        }
    }

    /**
     * Stops at the first entry whose site id equals siteID; returns false when nothing is loaded
     * or the list is empty.
     */
    public boolean isMyChaynsPushExist(String siteID)
    {
        boolean found = false;
        if (this.myChaynsPushDatas != null && this.myChaynsPushDatas.getDatas().size() != 0)
        {
            for (int i = 0; i < this.myChaynsPushDatas.getDatas().size(); i++)
            {
                if (this.myChaynsPushDatas.getDatas().get(i).getSiteId().equals(siteID))
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The scan does not break, so with duplicate site ids the last match wins; null entries and
     * null site ids are skipped.
     */
    public MyChaynsPushData getMyChaynsPushData(String siteID)
    {
        MyChaynsPushData myChaynsPushData = null;
        if (this.myChaynsPushDatas != null && this.myChaynsPushDatas.getDatas() != null
                && this.myChaynsPushDatas.getDatas().size() != 0)
        {
            for (int i = 0; i < this.myChaynsPushDatas.getDatas().size(); i++)
            {
                if (this.myChaynsPushDatas.getDatas().get(i) != null &&
                        this.myChaynsPushDatas.getDatas().get(i).getSiteId() != null &&
                        this.myChaynsPushDatas.getDatas().get(i).getSiteId().equals(siteID))
                {
                    myChaynsPushData = this.myChaynsPushDatas.getDatas().get(i);
                }
            }
        }
        return myChaynsPushData;
    }

    /**
     * The same last-match rule applies here, using the location id read from the entry itself.
     */
    public MyChaynsPushData getMyChaynsPushData(int locationId)
    {
        MyChaynsPushData myChaynsPushData = null;
        if (this.myChaynsPushDatas != null && this.myChaynsPushDatas.getDatas() != null
                && this.myChaynsPushDatas.getDatas().size() > 0)
        {
            for (int i = 0; i < this.myChaynsPushDatas.getDatas().size(); i++)
            {
                if (this.myChaynsPushDatas.getDatas().get(i) != null &&
                        this.myChaynsPushDatas.getDatas().get(i).getLocationId() == locationId)
                {
                    myChaynsPushData = this.myChaynsPushDatas.getDatas().get(i);
                }
            }
        }
        return myChaynsPushData;
    }

    //endregion

    //region :Private Methods

    private void saveMyChaynsPush()
    {
        // With a null list nothing is written and no OnPushLocationsSavedEvent is posted.
        if (myChaynsPushDatas != null)
        {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                    "PREF_SETTINGS_MYCHAYNS_PUSH", new Gson().toJson(myChaynsPushDatas));

            EventBus.getInstance().post(new OnPushLocationsSavedEvent(true));
        }
    }

    /**
     * Reads only while the field is null, so it never overwrites in-memory changes; it is called
     * from the constructor, the error path and getMyChaynsPushDatas.
     */
    public void loadMyChaynsPushData()
    {
        String myChaynsPushString = null;

        if (myChaynsPushDatas == null)
        {
            // stored push data is only loaded for this one site
            if (!(SlitteApp.Companion.getAppContext().getString(R.string.site_id1)
                    + SlitteApp.Companion.getAppContext().getString(R.string.site_id2)).equalsIgnoreCase("6002108989"))
            {
                // When the joined string resources differ from the fixed id, the field stays null.
                return;
            }
            myChaynsPushString = Preferences.getPreference(SlitteApp.Companion.getAppContext(),
                    "PREF_SETTINGS_MYCHAYNS_PUSH", null);
            if (myChaynsPushString != null)
            {
                // A missing preference leaves the field null.
                myChaynsPushDatas = new Gson().fromJson(myChaynsPushString, MyChaynsPushDatas.class);
            }
        }
    }

    /**
     * Matches the first entry whose inner data has the location id, then persists and queues the
     * change; it does nothing when no data is loaded or no entry matches.
     */
    public void updateMyChaynsPushData(int locationId, boolean isEnabled)
    {
        if (myChaynsPushDatas == null)
        {
            return;
        }

        if (pushDataToUpdateCache == null)
        {
            pushDataToUpdateCache = new ArrayList<>();
        }

        MyChaynsPushData updatePushData = null;

        for (MyChaynsPushData pushData : myChaynsPushDatas.getDatas())
        {
            if (pushData.getData().getLocationId() == locationId)
            {
                // An entry already queued for removal is routed to removeMyChaynsPushData instead
                // of being toggled.
                if (pushDataToRemoveCache != null && pushDataToRemoveCache.contains(pushData))
                {
                    removeMyChaynsPushData(locationId);
                    return;
                }
                pushData.getData().setEnabled(isEnabled);
                updatePushData = pushData;
                break;
            }
        }

        if (updatePushData == null)
        {
            return;
        }

        // Written directly instead of through saveMyChaynsPush, so toggles post no
        // OnPushLocationsSavedEvent.
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREF_SETTINGS_MYCHAYNS_PUSH", new Gson().toJson(myChaynsPushDatas));

        synchronized (pushDataToUpdateLock)
        {
            // The entry is queued at most once, as judged by contains.
            if (!pushDataToUpdateCache.contains(updatePushData))
            {
                pushDataToUpdateCache.add(updatePushData);
            }
        }
    }

    /**
     * Removes the first matching entry from the list and persists it without posting an event,
     * then moves it from the update queue to the remove queue, so a pending toggle is not flushed
     * as well.
     */
    public void removeMyChaynsPushData(int locationId)
    {
        if (myChaynsPushDatas == null)
        {
            return;
        }

        if (pushDataToRemoveCache == null)
        {
            pushDataToRemoveCache = new ArrayList<>();
        }

        MyChaynsPushData removePushData = null;

        for (MyChaynsPushData pushData : myChaynsPushDatas.getDatas())
        {
            if (pushData.getData().getLocationId() == locationId)
            {
                removePushData = pushData;
                break;
            }
        }

        if (removePushData == null)
        {
            return;
        }

        // Removes the entry from the held list in place.
        myChaynsPushDatas.getDatas().remove(removePushData);

        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREF_SETTINGS_MYCHAYNS_PUSH", new Gson().toJson(myChaynsPushDatas));

        synchronized (pushDataToUpdateLock)
        {
            if (pushDataToUpdateCache != null)
            {
                pushDataToUpdateCache.remove(removePushData);
            }
        }
        synchronized (pushDataToRemoveLock)
        {
            if (!pushDataToRemoveCache.contains(removePushData))
            {
                pushDataToRemoveCache.add(removePushData);
            }
        }
    }

    /**
     * Each non-empty queue is drained on its own new thread under its own lock; the isEmpty checks
     * run outside the locks.
     */
    public void saveMyChaynsPushChanges()
    {
        if (pushDataToRemoveCache != null && !pushDataToRemoveCache.isEmpty())
        {
            new Thread(() -> {
                synchronized (pushDataToRemoveLock)
                {
                    ArrayList<Integer> locationIds = new ArrayList<>();

                    for (MyChaynsPushData pushData : pushDataToRemoveCache)
                    {
                        locationIds.add(pushData.getData().getLocationId());
                    }

                    // The queue is cleared inside the lock, so a removal arriving meanwhile waits
                    // until the snapshot is taken.
                    pushDataToRemoveCache.clear();
                }
            }).start();
        }

        if (pushDataToUpdateCache != null && !pushDataToUpdateCache.isEmpty())
        {
            new Thread(() -> {
                synchronized (pushDataToUpdateLock)
                {
                    MyChaynsPushContents[] contents = convertToMyChaynsPushContent(pushDataToUpdateCache);
                    pushDataToUpdateCache.clear();
                }
            }).start();
        }
    }

    /**
     * A null container or an empty list gives null; otherwise this delegates to the list overload.
     */
    private MyChaynsPushContents[] convertToMyChaynsPushContent(MyChaynsPushDatas myChaynsPushDatas)
    {
        MyChaynsPushContents[] myChaynsPushContents = null;
        if (myChaynsPushDatas != null && myChaynsPushDatas.getDatas().size() > 0)
        {
            myChaynsPushContents = convertToMyChaynsPushContent(myChaynsPushDatas.getDatas());
        }
        return myChaynsPushContents;
    }

    /**
     * Copies the entry references into an array typed as the contents interface; for example, a
     * three-entry list gives a length-3 array of the same objects, and a null or empty list gives
     * null.
     */
    private MyChaynsPushContents[] convertToMyChaynsPushContent(ArrayList<MyChaynsPushData> pushDataList)
    {
        MyChaynsPushContents[] myChaynsPushContents = null;
        if (pushDataList != null && pushDataList.size() > 0)
        {
            myChaynsPushContents = new MyChaynsPushContents[pushDataList.size()];
            for (int i = 0; i < pushDataList.size(); i++)
            {
                myChaynsPushContents[i] = pushDataList.get(i);
            }
        }
        return myChaynsPushContents;
    }


    //endregion

    //region :Callbacks

    public interface MyChaynsCallback
    {
        /**
         * Invoked at most once per registration, from saveMyChaynsPushResponse or
         * continueOnResponseError.
         */
        void callbackCall();
    }

    //endregion
}
