/*
 * Stores push notification state in the app preferences through one shared instance: an int
 * counter, a flat JSON list of JsonPushKeyModel messages, and a JSON map from tapp id to lists of
 * JsonPushEventModel. Every operation reads the current value from preferences, changes it in
 * memory with Gson and writes the whole value back, so nothing is cached between calls. The
 * grouped read-and-remove path first reads a group, then deletes it through
 * removePushMessageGroup, which reads and writes the map again.
 */
package com.Renrivo.android.c2dm;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Diese Klasse ist eine Hilfsklasse für die Push-Nachrichten Verarbeitung.
 */
public class C2DMMessageManager {

	//################################################################################
	// ----- Attributes -------------------------------------
	//################################################################################

    private static final String TAG = C2DMMessageManager.class.getName();

    /**
     * Instanz von sich selbst, für den singleton
     */
    private static C2DMMessageManager m_c2dmMessageManager = null;

    /**
     * One Gson instance serves every read and write of the stored list and map; the TypeTokens
     * below give it the generic element types.
     */
    private Gson gson = new Gson();


    //################################################################################
    // ----- Constructor -------------------------------------
    //################################################################################


    /**
     * Standardkonstruktor
     */
    private C2DMMessageManager() {
    }


    //################################################################################
    // ----- getInstance -------------------------------------
    //################################################################################

    /**
     * Liefert die Singleton-Instanz zurück und erzeugt sie bei Bedarf.
     * @return C2DMMessageManager
     */
    public static C2DMMessageManager getInstance() {

        Log.v(TAG, "getInstance");

        // Created on the first call only; every later call gets the same object, so the
        // constructor does not run again.
        if (m_c2dmMessageManager == null) {
            m_c2dmMessageManager = new C2DMMessageManager();

        }

        return m_c2dmMessageManager;
    }


    //################################################################################
    // ----- Counter Operations -------------------------------------
    //################################################################################

    /**
     * Erhöht den Notification Counter um eins
     */
    public void addNotificationCounter() {

        // Read-modify-write on the stored counter. A missing value counts as 0, so the first call
        // stores 1.
        int counter = this.getNotificationCounter() + 1;

        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_COUNTER", counter);

    }

    /**
     * Einen Notification Counter entfernen
     */
    public void removeNotificationCounter() {

        int counter = this.getNotificationCounter();

        // The counter never goes below zero: a stored 3 becomes 2, and a stored 0 is written back
        // as 0.
        if (counter > 0) {
            counter = counter - 1;
        }

        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_COUNTER", counter);

    }

    /**
     * Setzt den Counter auf 0.
     */
    public void clearNotificationCounter() {
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_COUNTER", 0);
    }

    /**
     * Holt den PushMessage Counter aus den Preferences.
     * @return int
     */
    public int getNotificationCounter() {

        // Returns 0 when the key has never been written.
        return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_COUNTER", 0);

    }

    //################################################################################
    // Getter und Setter
    //################################################################################

    /**
     * Holt alle Push Nachrichten
      * @return ArrayList<JsonPushKeyModel>
     */
    public ArrayList<JsonPushKeyModel> getAllNotifications() {
        Log.v(TAG, "getAllNotifications");

        ArrayList<JsonPushKeyModel> pushModelMessages = null;

        try {
            // With nothing stored, the default "[]" parses to an empty list. A parse error is only
            // printed and leaves the result null.
            pushModelMessages = gson.fromJson(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", "[]"), new TypeToken<ArrayList<JsonPushKeyModel>>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Callers get a non-null list, which may be empty.
        if (pushModelMessages == null) {
            pushModelMessages = new ArrayList<>();
        }

        return pushModelMessages;

    }

    /**
     * Holt alle Gruppierten Pushnachrichten
     * @return HashMap<String, ArrayList<JsonPushEventModel>>
     */
    private HashMap<String, ArrayList<JsonPushEventModel>> getGroupedNotifications() {

        Log.v(TAG, "getGroupedNotifications");

        HashMap<String, ArrayList<JsonPushEventModel>> groupedeventPushMessage = null;

        try {
            // The default here is null, and Gson returns null for null input. So the method
            // returns null when no grouped messages were ever saved or when parsing fails.
            groupedeventPushMessage = gson.fromJson (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED", null), new TypeToken<HashMap<String, ArrayList<JsonPushEventModel>>>(){}.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return groupedeventPushMessage ;
    }

    /**
     * Holt einzelne Gruppierten Pushnachrichten
     * @param tappId String
     * @return ArrayList<JsonPushEventModel>
     */
    public ArrayList<JsonPushEventModel> getGroupedNotifications(String tappId) {
        Log.v(TAG, "getGroupedNotifications", new LogData().add("tappId", tappId));

        HashMap<String, ArrayList<JsonPushEventModel>> tappgroupedPushMessage = this.getGroupedNotifications();

        // Both a missing map and an empty map yield null; otherwise the result is null only when
        // the tapp id has no group.
        if ((tappgroupedPushMessage == null) || (tappgroupedPushMessage.size() <= 0)) {
            return null;
        }

        // The stored map is parsed a second time here rather than reusing the map checked above.
        return this.getGroupedNotifications().get(tappId);
    }

    /**
     * Holt die Gruppierten Pushnachrichten einer Tapp, löscht diese aber im Anschluss.
     * @param tappId String
     * @return ArrayList<JsonPushEventModel>
     */
    public ArrayList<JsonPushEventModel> getAndRemoveGroupedNotifications(String tappId) {

        Log.v(TAG, "getAndRemoveGroupedNotifications", new LogData().add("tappId", tappId));

        HashMap<String, ArrayList<JsonPushEventModel>> tappgroupedPushMessage = this.getGroupedNotifications();

        // Returns null when nothing is grouped, and nothing is deleted in that case.
        if ((tappgroupedPushMessage == null) || (tappgroupedPushMessage.size() <= 0)) {
           return null;
        }

        // The group is read before deletion so it can still be returned. If the tapp id has no
        // group, null is returned and storage stays untouched, because removePushMessageGroup only
        // writes when the key exists.
        ArrayList<JsonPushEventModel>pushModel =  this.getGroupedNotifications().get(tappId);
        this.removePushMessageGroup(tappId);
        return pushModel;
    }




    //################################################################################
    // Operations fuer die Persistierung
    //################################################################################





    /**
     * Speichert die Push Nachricht in den Benachrichtungen
     * @param  compatKey JsonPushKeyModel
     */
    public void addPushMessages(JsonPushKeyModel compatKey) {

        ArrayList<JsonPushKeyModel> pushModelMessages = this.getAllNotifications();

        if (pushModelMessages == null) {
            pushModelMessages = new ArrayList<>();
        }

        // Messages are appended without a duplicate check, so adding the same model twice stores
        // it twice.
        pushModelMessages.add(compatKey);

        try {
            // The whole list is serialized and replaces the stored value. A failure is printed and
            // logged together with the list's JSON.
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", gson.toJson(pushModelMessages));
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "addPushMessages", new LogData().add("pushBaseModels", gson.toJson(pushModelMessages)));

        }



    }

    /**
     * Entfernt Push Nachrichten anhand ihrer Push-Id
     * @param index int
     */
    public void removePushMessageByKey(int index) {

        ArrayList<JsonPushKeyModel> pushModelMessages= this.getAllNotifications();
        if(pushModelMessages != null) {
            // Every message whose push id equals the argument is removed, not only the first, and
            // the iterator's remove keeps the loop valid while deleting. For example, push ids [4,
            // 7, 4] with argument 4 leave [7].
            Iterator<JsonPushKeyModel> iterator = pushModelMessages.iterator();
            while (iterator.hasNext()) {
                if(iterator.next().getPushId() == index)
                iterator.remove();
            }
            // The list is written back even when nothing matched.
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES", gson.toJson(pushModelMessages));
        }

    }

    //################################################################################
    // Operations fuer die Persistierung der gruppierten Nachrichten
    //################################################################################


    /**
     * Speichert eine Push Nachricht in den Benachrichtungen
     * @param eventPushBaseModel JsonPushEventModel
     * @param  tappid String
     */
    public void addGroupedPushMessage(JsonPushEventModel eventPushBaseModel,String tappid) {

        // A missing or unreadable stored map starts a fresh one, so the first message for any tapp
        // creates its group.
        HashMap<String, ArrayList<JsonPushEventModel>> tappPushHash = this.getGroupedNotifications();
        if (tappPushHash == null) {
            tappPushHash = new HashMap<>();
        }
        //Liste der Tapp entnehmen, ergänzen und wieder einsetzen.
        ArrayList<JsonPushEventModel> tappPushMessages = tappPushHash.remove(tappid);

        // A tapp id without a group gets a new one-element list.
        if (tappPushMessages == null) {
            tappPushMessages = new ArrayList<>();
        }

        tappPushMessages.add(eventPushBaseModel);
        tappPushHash.put(tappid, tappPushMessages);

        // The full map, including every other tapp's group, is written back as one value.
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED", gson.toJson(tappPushHash));

    }
    /**
     * Entfernt die Gruppe der Push Nachrichten einer Tapp
     * @param tappId String
     */
    private void removePushMessageGroup(String tappId) {

        HashMap<String, ArrayList<JsonPushEventModel>> tappPushHash = this.getGroupedNotifications();

        // Nothing stored means nothing to remove and no write.
        if (tappPushHash == null) {
            return;
        }

        // Writing only when the key exists leaves storage untouched for unknown tapp ids.
        if (tappPushHash.containsKey(tappId)) {
            tappPushHash.remove(tappId);

            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED", gson.toJson(tappPushHash));
        }
    }
}
