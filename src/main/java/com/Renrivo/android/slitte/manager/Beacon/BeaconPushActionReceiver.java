/*
 * Receives an intent whose extras hold a JSON array of beacon actions and a beacon id. It parses
 * the array with Gson and passes each action to BeaconActionManager, skipping local-push and
 * open-location actions. Failures are logged rather than thrown. Only one instance exists, created
 * lazily by getInstance under a lock.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrivo.utilities.logger.Log;

public class BeaconPushActionReceiver {

    private final static String TAG = BeaconPushActionReceiver.class.getSimpleName();
    private static final Gson gson = new Gson();
    private static final Object syncInstance = new Object();
    private static BeaconPushActionReceiver instance = null;

    public static final String actionContentName = "beacon_actionContent";
    public static final String actionBeaconId = "beacon_actionBeaconId";

    private BeaconPushActionReceiver() {
    }

    /**
     * The lock makes concurrent first calls share one instance.
     */
    public static BeaconPushActionReceiver getInstance() {
        BeaconPushActionReceiver localInstance = null;
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new BeaconPushActionReceiver();
            }
            localInstance = instance;
        }
        return localInstance;
    }

    public void onReceive(Intent intent) {
        try {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // A non-String value under either key throws ClassCastException, which the catch below
            // logs.
            String actionContent = (String) extras.get(actionContentName);
            String beaconId = (String) extras.get(actionBeaconId);

            // If the content extra is absent, Gson returns null for a null string, so the loop
            // throws and the catch logs it; any actions handled before a failure stay handled.
            JsonElement[] actions = gson.fromJson(actionContent, JsonElement[].class);
            for(JsonElement action : actions) {
                int type = BeaconAction.getActionType(action);

                // filter out type of action, which is shown in the notification drawer
                if (type == BeaconAction.Type.LOCAL_PUSH.getValue() || type == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getValue()) {
                    continue;
                }

                BeaconActionManager.INSTANCE.handleAction(action, beaconId);
            }
        } catch (Exception e) {
            Log.w(TAG, e, "onReceive() error");
        }
    }

}
