/*
 * Stand-in for firebase-messaging's FirebaseMessagingService (Firebase Cloud Messaging is not served here).
 * A push reaches the service as the system delivers it: a service intent with the action
 * com.google.firebase.MESSAGING_EVENT whose extras are the message ("from" and the data pairs);
 * a new registration token comes with the action com.google.firebase.messaging.NEW_TOKEN and the extra "token".
 * Each intent is handled on a worker thread, one after another.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
                    // Every messaging event is passed to onMessageReceived here. Firebase instead
                    // sends deleted-messages and sent or send-error notices to their own
                    // callbacks.
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } finally {
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
