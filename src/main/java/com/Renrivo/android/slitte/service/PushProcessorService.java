/*
 * Turns a tapped or actioned push notification into follow-up work. It parses the "jsonPush"
 * extra, prepares extras for opening a site or an email, records a grouped push event, and then,
 * by the "actionType" extra, opens the splash screen, posts the event to the button's endpoint,
 * dismisses the notification, or a mix of these. onHandleIntent drives the whole path; getPostUrl
 * picks the endpoint by button id, readBytes loads a site icon, and startSplashScreenActivity
 * launches the splash screen with whichever bundle was prepared. The emailBundle field carries
 * state from the start of onHandleIntent into startSplashScreenActivity, which clears it after
 * use.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.slitte.json.push.JsonPushAModel;
import com.Renrivo.android.slitte.json.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.json.push.JsonPushTp1Model;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.Beacon.BeaconPushActionReceiver;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.network.NetworkHelper;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Intent Service, zuständig für das vorbereiten der Extras für
 * SlitteSplashScreenActivity
 * 
 * 
 */
public class PushProcessorService extends IntentService{

    // Debug Log
    private static final String TAG = PushProcessorService.class.getName();
    /**
     * Set only for the open-email action and consumed once by startSplashScreenActivity; while set
     * it takes precedence over the site bundle.
     */
    private Bundle emailBundle;

    public PushProcessorService() {
        super(PushProcessorService.class.getSimpleName());
    }

    // OnCreate des Service
    @Override
    public void onCreate() {
        Log.v(TAG, "onCreage");
        super.onCreate();

        // ACTION_CLOSE_SYSTEM_DIALOGS closes system dialogs such as the notification shade, so the
        // activity started afterwards is not hidden behind it.
        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeIntent);
    }

    @Override
    protected void onHandleIntent(Intent notiIntent) {
        try {

            // A null action skips this block, leaving emailBundle as it was.
            if(notiIntent!=null && notiIntent.getAction()!=null && notiIntent.getAction().equals("INTENT_ACTION_OPEN_EMAIL")){
                String emailId = notiIntent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID);
                String siteId = notiIntent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_SERVER_SITEID);
                String folderId = notiIntent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_FOLDER_ID);

                emailBundle = new Bundle();

                emailBundle.putString(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID, emailId);
                emailBundle.putString(ChaynsFirebaseMessagingService.NOTIFICATION_SERVER_SITEID, siteId);
                emailBundle.putString(ChaynsFirebaseMessagingService.NOTIFICATION_FOLDER_ID, folderId);
            }

            JsonPushKeyModel mPushModel = null;
            JsonPushTp1Model mPushTp1 = null;
            PushCategory pushCategory = null;
            JsonPushCategory jsonPushCategory = null;
            Bundle mChaynsSiteExtras = null;

            // Without "jsonPush" every model below stays null, so the action handling falls to the
            // final else branch and simply opens the splash screen.
            if(notiIntent.hasExtra("jsonPush")){
                mPushModel = new Gson().fromJson(notiIntent.getStringExtra("jsonPush"), JsonPushKeyModel.class);
                mPushTp1 = mPushModel.getTp1();
                JsonPushAPSModel mPushAPS = mPushModel.getAps();
                String homeScreen = mPushModel.getT();

                // The "t" value is written back onto the incoming intent because its extras are
                // later handed to the splash screen.
                if(homeScreen!=null){
                    notiIntent.putExtra("INTENT_EXTRA_PUSH_ACTION", homeScreen);
                }

                JsonPushAModel[] mPushActions = null;

                if(mPushTp1!=null){
                    mPushActions = mPushTp1.getActions();
                    // The URL is put even when it is null.
                    notiIntent.putExtra("INTENT_EXTRA_URL_EXTERN", mPushTp1.getUrl());
                }

                String category = null;

                if (mPushAPS!=null) {
                    category = mPushAPS.getCategory();
                }

                // Categories are looked up only when the push has actions and a non-empty aps
                // category; otherwise pushCategory stays null and actionType 3 always shows the
                // app.
                if (mPushActions!=null && !TextUtils.isEmpty(category)) {
                    pushCategory = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getPushCategory(category);
                    jsonPushCategory = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getJsonPushCategory(category);
                }

                if(mPushTp1!=null && (mPushTp1.getLocationId()!=null || mPushTp1.getSiteId()!=null)){

                    String locationId = mPushTp1.getLocationId();
                    String siteId = mPushTp1.getSiteId();
                    String tappId = mPushTp1.getTappId();
                    String url = mPushTp1.getUrl();

                    MyChaynsPushData myChaynsPushData = null;

                    // The site id wins over the location id; the location id must then parse as an
                    // int, or NumberFormatException leaves onHandleIntent after the finally block
                    // runs.
                    if(mPushTp1.getSiteId()!=null){
                        myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
                    } else{
                        myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationId));
                    }

                    // This bundle exists even when no push data is found; it then holds only these
                    // defaults and is still passed to the splash screen.
                    mChaynsSiteExtras = new Bundle();
                    mChaynsSiteExtras.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false);
                    mChaynsSiteExtras.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false);
                    mChaynsSiteExtras.putString("TAPP_ID_URL", null);
                    mChaynsSiteExtras.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
                    mChaynsSiteExtras.putString("TAPP_ADDITIONAL_PARAM", null);

                    if(myChaynsPushData!=null && myChaynsPushData.getSiteId()!=null){

                        // A URL sent in the push is kept; otherwise one is built from the stored
                        // site id and optional tapp id, e.g. site "12-34" and tapp "5" give a path
                        // ending in "/12-34/tapp/index/5".
                        if(url==null){

                            url = "https://chayns.net/"+myChaynsPushData.getSiteId();

                            if (tappId != null) {
                                url += "/tapp/index/" + tappId;
                            }
                        }

                        mChaynsSiteExtras.putString("INTENT_EXTRA_URL_EXTERN", url);
                        String siteName = myChaynsPushData.getName();
                        if(siteName!=null) {
                            mChaynsSiteExtras.putString("INTENT_EXTRA_TITLE", siteName);
                        }

                        String mainColor = myChaynsPushData.getColor();

                        if(mainColor!=null) {
                            // E.g. "ff0000" becomes "#ff0000"; a value already containing "#" is
                            // kept as is.
                            if(!mainColor.contains("#")) {
                                mainColor = "#" + mainColor;
                            }
                            mChaynsSiteExtras.putString("INTENT_MAIN_COLOR", mainColor);
                        }
                        int colorMode = myChaynsPushData.getColorMode();
                        // Zero or negative color modes are left out of the bundle.
                        if(colorMode>0) {
                            mChaynsSiteExtras.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
                        }

                        mChaynsSiteExtras.putString("INTENT_SITEID", myChaynsPushData.getSiteId());
                        mChaynsSiteExtras.putBoolean("INTENT_LOGIN", true);
                        mChaynsSiteExtras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);

                        String iconUrl = myChaynsPushData.getIconUrl();

                        // The icon is downloaded on the service's worker thread; a failed download
                        // is only logged, so the "icon" key is then absent rather than null.
                        if(iconUrl==null){
                            mChaynsSiteExtras.putByteArray("icon", null);
                        } else {

                            InputStream content = null;
                            try {
                                content = (InputStream) new URL(iconUrl).getContent();
                                mChaynsSiteExtras.putByteArray("icon", readBytes(content));
                            } catch (Exception e) {
                                Log.w(TAG,"Failed to read push icon stream");
                            }
                        }

                    }
                }
            }

            // Holds the inline reply text, if any; result stays null for plain button taps and
            // normal opens.
            Bundle input = RemoteInput.getResultsFromIntent(notiIntent);
            String result = null;
            if (input != null) {
                if(!input.isEmpty()){
                    result = input.getString("DIRECT_REPLY_KEY");
                }
            }

            int buttonId;
            int actionType;

            // -1 marks a missing button or action; an actionType of -1 reaches the final else
            // branch.
            if (notiIntent.hasExtra("buttonId")) {
                buttonId = notiIntent.getIntExtra("buttonId", -1);
            } else {
                buttonId = -1;
            }

            if (notiIntent.hasExtra("actionType")) {
                actionType = notiIntent.getIntExtra("actionType", -1);
            } else {
                actionType = -1;
            }

            JsonPushEventModel pushEvent = null;

            // The event is recorded for every push that names a tapp, before and regardless of the
            // action type handled below.
            if(mPushTp1!=null && !TextUtils.isEmpty(mPushTp1.getTappId())) {
                pushEvent = new JsonPushEventModel();
                pushEvent.setPush(mPushModel);
                pushEvent.setCategory(jsonPushCategory);
                pushEvent.setActionId(buttonId);
                pushEvent.setValue(result);

                C2DMMessageManager.getInstance().addGroupedPushMessage(pushEvent, mPushTp1.getTappId());
            }

            // Type 1 opens the app, 2 posts and dismisses without opening, 3 posts and opens
            // depending on the button; other positive types do nothing, while no tp1 or a
            // non-positive type opens the app.
            if (mPushTp1!=null && actionType > 0) {

                if (actionType == 1) {
                    C2DMMessageManager.getInstance().clearNotificationCounter();
                    startSplashScreenActivity(notiIntent.getExtras(), mChaynsSiteExtras);
                } else if(actionType == 2) {

                    String endpointUrl = getPostUrl(mPushModel, buttonId);

                    if(!TextUtils.isEmpty(endpointUrl)) {

                        final String url = endpointUrl;
                        final JsonPushEventModel fpushEvent = pushEvent;

                        // The POST runs on the io scheduler so the service thread does not wait;
                        // no result or error is observed here.
                        Observable.create(subscriber -> {
                            NetworkHelper.POST(url, new Gson().toJson(fpushEvent), getApplicationContext());
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }

                    NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                    // mPushModel is non-null here because mPushTp1 came from it.
                    manager.cancel(mPushModel.getPushId());

                    // Sammelbenachrichtigung entfernen, wenn keine weitere Push mehr offen ist
                    if(C2DMMessageManager.getInstance().getNotificationCounter()<=1){
                        manager.cancel(6515);
                    }

                    C2DMMessageManager.getInstance().removeNotificationCounter();

                } else if(actionType == 3) {

                    // The app is shown unless a button in the category with the same id has active
                    // mode off.
                    boolean showApp = true;

                    if(pushCategory!=null){
                        for(PushCategoryButton button : pushCategory.getButtons()){
                            if(button.getId()==buttonId){
                                showApp = button.isActiveMode();
                                break;
                            }
                        }
                    }

                    if(showApp){
                        C2DMMessageManager.getInstance().clearNotificationCounter();
                    }

                    String endpointUrl = getPostUrl(mPushModel, buttonId);

                    if(!TextUtils.isEmpty(endpointUrl)) {

                        final String url = endpointUrl;
                        final JsonPushEventModel fpushEvent = pushEvent;

                        // The notification is dismissed only when reply text exists; a plain
                        // button tap leaves it showing.
                        if(!TextUtils.isEmpty(result)) {
                            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                            manager.cancel(mPushModel.getPushId());

                            if(C2DMMessageManager.getInstance().getNotificationCounter()<=1){
                                manager.cancel(6515);
                            }

                            C2DMMessageManager.getInstance().removeNotificationCounter();
                        }

                        Observable.create(subscriber -> {
                            NetworkHelper.POST(url, new Gson().toJson(fpushEvent), getApplicationContext());
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }

                    if(showApp){
                        C2DMMessageManager.getInstance().clearNotificationCounter();
                        // The reply is copied into the intent so it travels with the extras to the
                        // splash screen.
                        if(!TextUtils.isEmpty(result)) {
                            notiIntent.putExtra("DIRECT_REPLY_KEY", result);
                        }
                        startSplashScreenActivity(notiIntent.getExtras(), mChaynsSiteExtras);
                    }
                }
            } else {
                C2DMMessageManager.getInstance().clearNotificationCounter();
                startSplashScreenActivity(notiIntent.getExtras(), mChaynsSiteExtras);
            }
        } finally {
            // Runs in finally so beacon actions are forwarded even when the processing above
            // throws.
            if(notiIntent != null && notiIntent.hasExtra("beacon_actionContent")){
                BeaconPushActionReceiver.getInstance().onReceive(notiIntent);
            }
        }
    }

    /**
     * Returns the URL of the first action whose button id matches, e.g. id 2 with actions for
     * buttons 1 and 2 yields the second action's URL; null if any level is missing or no action
     * matches.
     */
    private String getPostUrl(JsonPushKeyModel pusKeyModel, int buttonId){

        if(pusKeyModel==null){
            return null;
        }
        if(pusKeyModel.getTp1()==null){
            return null;
        }
        if(pusKeyModel.getTp1().getActions()==null){
            return null;
        }

        for(JsonPushAModel action : pusKeyModel.getTp1().getActions()){
            if(action.getButtonId()==buttonId){
                return action.getUrl();
            }
        }

        return null;
    }


    /**
     * Reads the stream to its end in chunks of up to 1024 bytes and returns all bytes read in
     * order.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /***
     * Startet die SplashScreens und sendet den Inhalt des mitgesendeten Puhs
     *
     * @param extras
     *            Extras des Inhalts
     */
    private void startSplashScreenActivity(Bundle extras, Bundle chaynsSiteBundle) {
        Intent intent = new Intent(getApplicationContext(), SlitteSplashScreenActivity.class);
        intent.putExtras(extras);
        // The email bundle wins over the site bundle and is cleared, so a later intent handled by
        // this service does not reuse it.
        if(emailBundle != null){
            intent.putExtra("emailBundle", emailBundle);
            emailBundle = null;
        } else if(chaynsSiteBundle != null){
            intent.putExtra("chaynsSite", chaynsSiteBundle);
        }

        intent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION");
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);

    }
}////class end
