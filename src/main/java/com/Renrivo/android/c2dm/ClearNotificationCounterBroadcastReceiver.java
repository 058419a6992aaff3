/*
 * Reacts to a broadcast about a dismissed push notification and keeps the stored counter and the
 * summary notification in step. With the id extra it refreshes or removes the summary, depending
 * on how many notifications are still active, and lowers the counter by one. Without it, it
 * removes the notification with the fixed id, resets the counter and drops the stored message
 * list.
 */
package com.Renrivo.android.c2dm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;

/**
 * Diese BroadcastReceiver Klasse behandelt die Events wenn der User eine
 * Push Nachricht loescht
 */
public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver {

    //################################################################################
    // ----- Attributes -------------------------------------
    //################################################################################

    public static final String TAG = ClearNotificationCounterBroadcastReceiver.class.getName();


    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID";


    //################################################################################
    // ----- onReceive -------------------------------------
    //################################################################################

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "onReceive - Loesche Notification Counter");
        //Mit Id: spricht einzelnen Push an.
        if (intent.hasExtra(INTENT_EXTRA_NOTIFICATION_ID)) {
             try {
                 // getActiveNotifications exists from API 23 on, so older devices skip the summary
                 // handling but still get the counter decrement below.
                 if (Build.VERSION.SDK_INT >= 23) {
                     NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                     if (notificationManager != null) {
                         StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

                         // Two or more active notifications (length 3 gives 2 > 0) refresh the
                         // summary; one or none (length 1 gives 0) remove the notification with
                         // the fixed id.
                         if ((activeNotifications.length - 1) > 0) {
                             ChaynsFirebaseMessagingService.updateSummary(context);
                         } else {
                             ChaynsFirebaseMessagingService.removePushById(context, 6515);
                         }
                     }
                 }
                // Runs after the summary handling; an exception there skips the decrement and is
                // only logged.
                C2DMMessageManager.getInstance().removeNotificationCounter();
             } catch (Exception e) {
                 Log.e(TAG,e,"Error in clearing Notifications...");
             }
         } else {//Backup! falls keine Id vorhanden ist.
            ChaynsFirebaseMessagingService.removePushById(context, 6515);
             C2DMMessageManager.getInstance().clearNotificationCounter();
             // Clearing the stored messages matches the counter reset, so getAllNotifications
             // afterwards falls back to its empty default.
             Preferences.removePreference(context, "PREFERENCES_NOTIFICATION_MESSAGES");
         }

    }

}
