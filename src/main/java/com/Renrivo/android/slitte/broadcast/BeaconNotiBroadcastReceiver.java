/*
 * Handles a beacon notification broadcast by bringing the user into the app. An action code above
 * zero, along with its string parameter, is posted as a select-tap event when the app is in the
 * foreground. When the app is in the background, that code and parameter are instead carried in an
 * intent that starts the splash screen. Without such a code, the splash screen opens only when the
 * app is in the background.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

public class BeaconNotiBroadcastReceiver extends BroadcastReceiver
{

    public static final String INTENT_ACTION_BEACON_NOTI = "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI";
    public static final String INTENT_EXTRA_BEACON_NOTI_ACTION = "INTENT_EXTRA_BEACON_NOTI_ACTION";
    public static final String INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM = "INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM";

    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        // A missing extra reads as 0, which takes the plain open-app path below.
        int action = pIntent.getIntExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, 0);
        if (action > 0)
        {
            String param = pIntent.getStringExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM);
            if(SlitteApp.Companion.isAppForeground())
            {
                EventBus.getInstance().post(new OnSelectTapEvent(param, null));
            }
            else
            {
                Intent intent = new Intent(SlitteApp.Companion.getAppContext(), SlitteSplashScreenActivity.class);
                // The new-task flag is needed because the activity is started from the application
                // context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The custom action and both extras mark this start as a beacon launch and carry
                // the same action code and parameter on to the splash screen.
                intent.setAction(INTENT_ACTION_BEACON_NOTI);
                intent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, action);
                intent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, param);
                SlitteApp.Companion.getAppContext().startActivity(intent);
            }
        }
        else
        {
            // When the app is already in front, nothing happens for a zero action.
            if (!SlitteApp.Companion.isAppForeground())
            {
                Intent intent = new Intent(SlitteApp.Companion.getAppContext(), SlitteSplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SlitteApp.Companion.getAppContext().startActivity(intent);
            }
        }
    }
}
