/*
 * Handles a broadcast that names a stored push message by its index. It looks the message up among
 * those kept by C2DMMessageManager and parses the message's T field, split on semicolons, into a
 * type and a value. A ShowTapp type yields a link string and any other type yields a numeric
 * object id; both stay in local variables.
 */
package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class ShowNextNotificationBroadcastReceiver extends BroadcastReceiver {

    //################################################################################
    // ----- Attributes -------------------------------------
    //################################################################################

    public static final String TAG = ShowNextNotificationBroadcastReceiver.class.getName();

    /**
     * Expected as an int extra; when it is absent, the default -1 makes the receiver return at
     * once.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "intent_extra_notification_id";


    //################################################################################
    // ----- onReceive-------------------------------------
    //################################################################################
    @Override
     public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "onReceive");

        int mailIndex = intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ID,-1);

        if (mailIndex < 0) {
            Log.e(TAG, "Min. ein Intent Extra war null...");
            return;
        }

        Log.v(TAG, "onReceive", new LogData().add("index", mailIndex));
        ArrayList<JsonPushKeyModel> pushModelMessages = new ArrayList<>();
        pushModelMessages.addAll(C2DMMessageManager.getInstance().getAllNotifications());
        JsonPushKeyModel nextMail= null;
        // The loop has no break, so if several messages share the index the last one wins; an
        // empty list leaves nextMail null.
        if ((pushModelMessages.size() > 0) || (mailIndex < pushModelMessages.size())) {

            for(JsonPushKeyModel nextpushmessage : pushModelMessages){

                if (nextpushmessage.getIndex() == mailIndex) {
                    nextMail = nextpushmessage;
                }
           }
        }

        if (nextMail == null) {
            return;
        }

        Log.v(TAG, "Prev Mail gefunden!");

        try {

            // objectId stays -1 unless the second part parses as a long. For example,
            // "ShowTapp;abc" sets link to "abc", "Item;42" sets objectId to 42, and "Item;x" keeps
            // -1 after the caught NumberFormatException.
            long objectId = -1;
            String link = "";
            String[] splitLink = null;

            // With a null T, splitLink stays null, and the read of splitLink[0] below throws into
            // the catch.
            if (nextMail.getT() != null) {
                nextMail.getT().split(";");
                splitLink = nextMail.getT().split(";");

                // A T value without a semicolon splits into one part, so neither link nor objectId
                // is set.
                if ((splitLink != null) && (splitLink.length >= 2)) {



                    // The type comparison ignores case, so "showtapp" also counts as a tapp link.
                    if (splitLink[0].equalsIgnoreCase("ShowTapp")) {
                        link = splitLink[1];
                    } else {
                        try {
                            objectId = Long.parseLong(splitLink[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (objectId < 0) {

                if (nextMail.getAps() != null &&
                        nextMail.getAps().getSound() != null &&
                        !nextMail.getAps().getSound().equalsIgnoreCase("x.caf") &&
                        !nextMail.getAps().getSound().equalsIgnoreCase("y.caf") &&
                        !nextMail.getAps().getSound().equalsIgnoreCase("z.caf")) {
                }
            }

            // Typ des Links; ohne Link wird hier die Ausnahme geloggt
            String linkType = splitLink[0];
        } catch (Exception ex) {
            // Any exception from the parsing is logged and not rethrown, so the broadcast ends
            // normally.
            Log.e(TAG, "Ausnahme 101_0002", new LogData().add("ex", ex));


        }

    }

}
