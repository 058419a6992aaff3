/*
 * Shows one persistent welcome notification built from a message, an action and a parameter, which
 * callers store through the three setters before calling showWelcomeNoti. Tapping the notification
 * sends a broadcast that carries the action and parameter. The notification also carries a
 * wearable page holding a caller-supplied background image. On the first show it starts a
 * repeating wakeup alarm that runs a service, and it registers a receiver for the notification's
 * delete broadcast. Dismissing the notification stops the alarm, records the dismissal in the app
 * and unregisters that receiver.
 */
package com.Renrivo.android.slitte.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.renrivo.utilities.logger.Log;

public class NotificationManager {
    public static final String TAG = NotificationManager.class.getName();

    /**
     * Derived when the class loads, from a resource integer plus a fixed offset, so the
     * application context must already exist at that point. Because notify reuses this id, each
     * show replaces the previous welcome notification.
     */
    public static final int NOTI_WELCOME = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid)+5243;

    private static NotificationManager INSTANCE;

    /**
     * The system sends this broadcast when the user dismisses the notification. Its action matches
     * the filter registered in showWelcomeNoti.
     */
    private PendingIntent notiDeleteIntent;
    /**
     * Service PendingIntent for the repeating alarm. It stays null until the first
     * showWelcomeNoti, and it also marks whether that first show has happened, for sound and for
     * arming the alarm.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    /**
     * BeaconNotiAction and BeaconNotiParam are passed on to BeaconNotiBroadcastReceiver.
     */
    private String m_beaconNotiMessage;
    private int m_beaconNotiAction;
    private String m_beaconNotiParam;
    /**
     * Shared by the delete PendingIntent and the IntentFilter. The two must stay identical, or the
     * receiver never fires.
     */
    private static final String NOTI_DELETED_ACTION = "WELCOME_DELETED_INTENT";


    public static NotificationManager getInstace(){
        if(INSTANCE==null){
            INSTANCE = new NotificationManager();
        }
        return INSTANCE;
    }

    private NotificationManager() {
        Log.v(TAG, "NotificationManager");
        alarmMgr = (AlarmManager) SlitteApp.Companion.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(NOTI_DELETED_ACTION);
        notiDeleteIntent = PendingIntent.getBroadcast(SlitteApp.Companion.getAppContext(), 0, broadcastIntent, 0);
    }

    /**
     * The three setters only store values, which take effect at the next showWelcomeNoti call.
     */
    public void setBeaconNotiMessage(String beaconNotiMessage) {
        this.m_beaconNotiMessage = beaconNotiMessage;
    }

    public void setBeaconNotiAction(int beaconNotiAction) {
        this.m_beaconNotiAction = beaconNotiAction;
    }

    public void setBeaconNotiParam(String beaconNotiParam) {
        this.m_beaconNotiParam = beaconNotiParam;
    }

    /* Zeigt die Welcome-Notification, mit zusätzlicher Seite für Smartwatches */
    public void showWelcomeNoti(Bitmap backgroundImg) {
        Log.v(TAG, "showWelcomeNoti");

        Intent notificationIntent = new Intent(SlitteApp.Companion.getAppContext(), BeaconNotiBroadcastReceiver.class);
        notificationIntent.setAction("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI");
        notificationIntent.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", m_beaconNotiAction);
        notificationIntent.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM", m_beaconNotiParam);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // later show delivers the current action and parameter rather than those from an earlier
        // call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SlitteApp.Companion.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* #wear
         * Seite für Smartwatch, nur mit dem übergebenen Hintergrundbild
         */
        NotificationCompat.WearableExtender smartwatchNotificationExtenderQRCode =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true)
                        .setHintShowBackgroundOnly(true)
                        .setHintAvoidBackgroundClipping(true)
                        .setBackground(backgroundImg);
        // Built without a title or text; this page carries only the background image from the
        // extender above.
        Notification detailsNotificationQRCode = new NotificationCompat.Builder(SlitteApp.Companion.getAppContext())
                                .extend(smartwatchNotificationExtenderQRCode)
                                .build();

        /* #wear
         * Notification für Smartwatch mit App-Icon, die obige Seite wird angehängt
         */
        NotificationCompat.WearableExtender smartwatchNotificationExtender =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true)
                        .setBackground(BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_286x286))
                        .addPage(detailsNotificationQRCode);

        /* #standard-Noti
         * Normale, standard-Notification für ALLE Devices
         */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SlitteApp.Companion.getAppContext());
        mBuilder.setContentTitle(SlitteApp.Companion.getAppContext().getResources().getString(R.string.location_name));
        mBuilder.setTicker(m_beaconNotiMessage);
        mBuilder.setContentText(m_beaconNotiMessage);
        mBuilder.setWhen(System.currentTimeMillis());

        /* Sound und Vibration nur beim ersten Anzeigen */
        if (alarmIntent == null) {
            // alarmIntent is assigned further down and never reset in this class. So every later
            // call, even one after a dismissal, shows the notification without the default sound
            // and vibration.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // A resource integer of 1 selects the push icon; any other value selects the alternative
        // icon.
        if (SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence)==1) {
            mBuilder.setSmallIcon(R.drawable.push);
        } else {
            mBuilder.setSmallIcon(R.drawable.push_chayns);
        }

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_286x286));
        mBuilder.setColor(ColorManager.getINSTANCE().getColor(1.f));

        // Tapping does not remove the notification. It goes away only when dismissed, and that
        // dismissal is what sends notiDeleteIntent.
        mBuilder.setAutoCancel(false);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.extend(smartwatchNotificationExtender);

        // setDeleteIntent() gets the DELETE event
        mBuilder.setDeleteIntent(notiDeleteIntent);

        // Show the notification
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTI_WELCOME, mBuilder.build());

        /* Wir starten den QRCodeUpdate-Service und setzen einen Intent Filter für ein "deleted notification":
         * - Broadcast receiver listens for a "deleted notification" message.
         */
        if (alarmIntent == null) {
            // Runs only on the first show. It creates the service PendingIntent and registers the
            // delete receiver once, which pairs with the single unregister in that receiver.
            Intent alarmService = new Intent(SlitteApp.Companion.getAppContext(), QRCodeUpdateService.class);
            alarmIntent = PendingIntent.getService(SlitteApp.Companion.getAppContext(), 0, alarmService, PendingIntent.FLAG_UPDATE_CURRENT);
            SlitteApp.Companion.getAppContext().registerReceiver(receiver, new IntentFilter(NOTI_DELETED_ACTION));
            /* QR-Code wird alle WidgetProvider.QR_CODE_UPDATE_INTERVAL updated. */
            try {
                // The first trigger is the current elapsed time, so it fires at once, then repeats
                // every QR_CODE_UPDATE_INTERVAL while waking the device. A SecurityException is
                // only printed, which leaves the notification shown and the receiver registered
                // with no alarm running.
                alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime(), WidgetProvider.QR_CODE_UPDATE_INTERVAL, alarmIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }




    /* Wenn die Notification gelöscht wird, kommt notiDeleteIntent bei diesem Broadcast Receiver an.
     * Daraufhin stoppen wir den QRCodeUpdate-Alarm und merken uns, dass der User die Notification gelöscht hat.
     */

    private final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // Cancels with the same alarmIntent object that showWelcomeNoti scheduled, so the
            // system matches it to that alarm.
            alarmMgr.cancel(alarmIntent);
            /* Remember that the user deleted the noti */
            SlitteApp.Companion.setDeleteBeaconNoti(true);
            // Unregisters itself, so one registration pairs with one delivery. Because alarmIntent
            // stays non-null, later shows do not register the receiver again.
            SlitteApp.Companion.getAppContext().unregisterReceiver(this);
        }
    };
}
