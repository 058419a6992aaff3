/*
 * Describes a beacon action that opens a site, optionally a tapp inside it, in the main activity's
 * site view. openIfPossible first refuses to replace an already created site view or to open while
 * a tab other than the first is selected, then delegates to open. open builds the link and the
 * launch bundle and hands them to the activity. The fields have no setters here; LocalPush, for
 * one, fills an instance through BeaconAction.parseAction.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import android.os.Bundle;
import android.os.Looper;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteActivity;
import com.renrivo.utilities.logger.Log;

public class ChaynsLocation extends BeaconAction {
    private static final String TAG = ChaynsLocation.class.getSimpleName();

    private String siteId;
    private int tappId;
    private String queryParameter;


    public String getSiteId() {
        return siteId;
    }

    public int getTappId() {
        return tappId;
    }

    public String getQueryParameter() {
        return queryParameter;
    }

    /**
     * A missing or empty site id turns open into a no-op; tappId and queryParameter are optional.
     */
    public boolean isValid(){return !StaticMethods.isNullOrEmpty(siteId);}


    public void openIfPossible(){
        SlitteActivity act = SlitteActivity.getInstance();
        // Without a live activity instance nothing happens and nothing is logged.
        if(act!=null){
            if(act.isChaynsSiteViewCreated()){
                Log.v(TAG,"chayns site view already created, don't switch to other location");
            }
            else if(!SlitteActivity.isFirstTabSelected()){
                Log.v(TAG,"don't open location, because first tab is not selected");
            }
            else{
                open();
            }
        }
    }

    // this method does not check, if location action could/should be open. Just open it
    public void open(){
        if(isValid()){
            Bundle bundle = new Bundle();
            // Example: siteId "77" with tappId 12 appends "77/tapp/index/12" to the base link; a
            // tappId of zero or less leaves the tapp path out.
            String link = "https://chayns.net/"+siteId;
            if(tappId > 0)
                link += "/tapp/index/"+tappId;

            // generate link to start
            String queryAppend = "";
            if(!StaticMethods.isNullOrEmpty(queryParameter)){
                // The parameter is appended verbatim, so it must carry its own leading separator.
                queryAppend = queryParameter;
                link += queryAppend;
                bundle.putString("TAPP_ADDITIONAL_PARAM", queryParameter );
            }
            else{
                // An explicit null keeps the key present in the bundle.
                bundle.putString("TAPP_ADDITIONAL_PARAM", null);
            }

            bundle.putString("INTENT_SITEID", siteId);


            if(tappId > 0) {
                // Stored as a string, and only for a positive id.
                bundle.putString("TAPP_ID", "" + tappId);
            }

            bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", false);
            bundle.putString("INTENT_EXTRA_TITLE", null);
            bundle.putString("TAPP_ID_URL",  null);
            bundle.putString("INTENT_MAIN_COLOR",  null);
            bundle.putString("INTENT_EXTRA_URL_EXTERN",  link);

            // start chayns login
            bundle.putBoolean("INTENT_LOGIN",true);
            bundle.putBoolean("INTENT_NOPUSHNOTIFICATION",false);

            Log.v(TAG,"createChaynsSiteView by beacon response handler");
            if(SlitteActivity.getInstance()!=null){
                // Looper.prepare throws if the calling thread already has a looper, so open must
                // be called from a thread without one, which excludes the main thread.
                Looper.prepare();
                SlitteActivity.getInstance().createChaynsSiteView(bundle);
            }
        }
    }
}
