/*
 * Represents a beacon-triggered local notification with title, text, optional follow-up actions
 * and a display duration. show builds a push key model and adds an open-location action for the
 * first location action. When any other action type is present, it also attaches an intent
 * carrying all actions. It then posts through the messaging service and schedules a cancel after
 * showDuration seconds. wasShown, guarded by syncIsReady, records a successful post, and
 * isDisplayed also checks the active notifications by pushId. beaconFound and lostBeaconTs track
 * beacon presence so callers can tell when the beacon has been gone long enough.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.Renrivo.android.slitte.json.push.JsonPushAModel;
import com.Renrivo.android.slitte.json.push.JsonPushAPSModel;
import com.Renrivo.android.slitte.json.push.JsonPushTp1Model;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.facebook.internal.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrivo.utilities.logger.Log;

public class LocalPush extends BeaconAction {
    private static final String TAG = LocalPush.class.getSimpleName();
    /**
     * Display time in seconds: 3600, one hour, used when showDuration is zero.
     */
    private static final int defaultDuration = 60*60;
    private static final Gson gson = new Gson();

    private String beaconId;
    private boolean beaconFound;

    private JsonElement[] actions;
    private long creationTs;
    private String title;
    private String text;
    private int showDuration;
    private int locationId;
    private int pushId;

    private boolean wasShown = false;
    private final Object syncIsReady=new Object();

    private long lostBeaconTs;

    public String getText() {
        return text;
    }

    public LocalPush(){
        // Copies from deepCopy keep the original value, because Gson writes the serialized field
        // over this one.
        creationTs = System.currentTimeMillis();
    }

    public LocalPush deepCopy(){
        Gson gson = new Gson();
        // The round trip through JSON gives the copy its own actions array instead of a shared
        // reference.
        String localPushJson = gson.toJson(this);
        JsonElement elem = gson.fromJson(localPushJson,JsonElement.class);
        LocalPush copy = gson.fromJson(elem,LocalPush.class);
        return copy;
    }

    /**
     * True only after a post through show succeeded, whether or not the notification is still
     * visible.
     */
    public boolean isReady(){
        synchronized (syncIsReady) {
            return wasShown;
        }
    }

    public String getBeaconId(){
        return beaconId;
    }

    public void mapBeaconId(String beaconId){
        this.beaconId = beaconId;
    }


    public boolean isValid(){
        return !Utility.isNullOrEmpty(title) && !Utility.isNullOrEmpty(text);
    }

    public long getCreationTs() {return creationTs;}

    public int getPushId() {return pushId;}

    public long getLostBeaconTs() {
        return lostBeaconTs;
    }

    public void setLostBeaconTs(long lostBeaconTs) {
        this.lostBeaconTs = lostBeaconTs;
    }

    /**
     * True only when the beacon is currently not found and a loss time was recorded; example: sec
     * 30 passes a 30000 ms timeout measured from lostBeaconTs.
     */
    public boolean beaconWasLostForMinDuration(int sec){
        if(beaconFound) return false;
        else{
            if(lostBeaconTs > 0){
                return StaticMethods.isTimeout(lostBeaconTs,sec*1000);
            }
            else return false;
        }

    }

    public boolean isFromSameBeacon(LocalPush localPush){
        // A null id on either side never matches.
        return  this.beaconId != null &&
                localPush.beaconId != null &&
                this.beaconId.equals(localPush.beaconId);
    }

    public boolean hasSameAppearance(LocalPush localPush){
        // Validity is checked first, so the equals calls never see a null title or text; invalid
        // pushes never match.
        return  this.isValid() && localPush.isValid() &&
                this.title.equals(localPush.title) &&
                this.text.equals(localPush.text) &&
                this.locationId == localPush.locationId;
    }

    public boolean isDisplayed(){
        synchronized (syncIsReady) {
            if(!wasShown) return false;

            // Before API 23 the active-notification query is not used, so older devices report
            // false even after a successful post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] notifications = LocalPushManager.getInstance().getNotificationManager()
                        .getActiveNotifications();
                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == pushId)
                        return true;
                }

            }
        }
        return false;
    }


    /**
     * Posts again with the given id instead of letting the key model choose one.
     */
    public void overrideDisplayedPush(Integer pushId){
        show(pushId);
    }

    public void show(){
        show(null);
    }

    private void show(Integer overridePushId){
        // Without both title and text nothing is posted and wasShown stays false.
        if(Utility.isNullOrEmpty(text) || Utility.isNullOrEmpty(title)) return;

        // --- create notification ---

        // content
        JsonPushAPSModel aps = new JsonPushAPSModel();
        aps.setAlert(text);

        JsonPushKeyModel keyModel = new JsonPushKeyModel();
        if(overridePushId == null){
            keyModel.setPushId();
        }
        else{
            keyModel.setPushId(overridePushId);
        }
        keyModel.setAps(aps);
        keyModel.setTitle(title);

        // Read back after either branch, so the later lookup and cancel use the id that was
        // actually posted.
        pushId = keyModel.getPushId();

        // action
        String actionType = "";

        Intent externalActionIntent = null;


        // prepare action
        boolean invokeLocationAction = false;
        boolean invokeExternalAction = false;
        // A null actions array is treated as empty.
        for(JsonElement action : this.actions != null ? this.actions : new JsonElement[0]){
            int curActionType = BeaconAction.getActionType(action);

            // Any type other than no action, local push and open location counts as external;
            // example: actions [open location, X] set both flags.
            if(curActionType != BeaconAction.Type.NO_ACTION.getValue() &&
                    curActionType != BeaconAction.Type.LOCAL_PUSH.getValue() &&
                    curActionType != BeaconAction.Type.OPEN_CHAYNS_LOCATION.getValue()
            ){
                invokeExternalAction = true;
            }

            // Only the first location action becomes a notification action; later ones are
            // ignored.
            if(curActionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getValue() && !invokeLocationAction) {
                invokeLocationAction = true;
                addOpenLocationAction(keyModel, this.locationId, action);
                actionType = "ShowTapp";
            }
        }

        if(invokeExternalAction){
            // The intent carries the whole actions array, location actions included.
            externalActionIntent = new Intent()
                    .putExtra("beacon_actionContent",gson.toJson(this.actions))
                    .putExtra("beacon_actionBeaconId",this.beaconId);
        }

        try{
            ChaynsFirebaseMessagingService
                    .showNotificationInner(SlitteApp.Companion.getAppContext(),
                            LocalPushManager.getInstance().getNotificationManager(),
                            gson,keyModel,
                            actionType, -1,"",
                            true,true, this.locationId,true,externalActionIntent, true);

            synchronized (this.syncIsReady){
                // Set only after showNotificationInner returned without throwing.
                wasShown = true;
            }

            // Zero becomes one hour, and a negative duration skips the automatic cancel.
            if(showDuration==0) showDuration = defaultDuration;

            if(showDuration>0){
                new Thread(new Runnable(){public void run(){
                    Log.d(TAG,"cancel notification after "+showDuration+" s");
                    try {
                        // Seconds times 1000 gives milliseconds; the default 3600 sleeps 3600000
                        // ms on this separate thread.
                        Thread.sleep(showDuration*1000);
                        LocalPushManager.getInstance().getNotificationManager().cancel(pushId);
                    } catch (Exception ex) {
                        Log.w(TAG,ex,"cancel notification failed");
                    }
                }}).start();
            }

        }catch(Exception ex){
            // A failed post is only logged, and wasShown stays false.
            Log.w(TAG,ex,"showNotificationInner failed");
        }
    }

    /**
     * Builds one action with type 1 and button id -1, plus a tp1 payload carrying the location id
     * and site id; the tapp id and the "ShowTapp;" target are set only for a positive tapp id.
     */
    private void addOpenLocationAction(JsonPushKeyModel keyModel, int locationId, JsonElement action){
        JsonPushAModel pushAction = new JsonPushAModel();
        pushAction.setActionType(1);
        pushAction.setButtonId(-1);

        JsonPushAModel[] actions = new JsonPushAModel[1];
        actions[0] = pushAction;

        ChaynsLocation chaynsLocation = BeaconAction.parseAction(action, ChaynsLocation.class);

        JsonPushTp1Model tp1 = new JsonPushTp1Model();
        tp1.setActions(actions);
        tp1.setLocationId(""+locationId);
        tp1.setSiteId(chaynsLocation.getSiteId());
        if (chaynsLocation.getTappId() > 0) {
            tp1.setTappId(""+chaynsLocation.getTappId());
            keyModel.setT("ShowTapp;"+chaynsLocation.getTappId());
        }

        keyModel.setTp1(tp1);
    }

    public boolean isBeaconFound() {
        return beaconFound;
    }

    public void setBeaconFound(boolean beaconFound) {
        this.beaconFound = beaconFound;
    }

}
