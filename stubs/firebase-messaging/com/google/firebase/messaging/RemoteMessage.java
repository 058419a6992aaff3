/*
 * Stand-in for firebase-messaging's RemoteMessage: a message built from the extras of the intent that
 * delivered it. "from" is the sender (or topic), "gcm.notification.*" keys the notification part,
 * every other string extra is a data pair.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // "message_type" and "collapse_key" stay in the data here, unlike Firebase, which
            // leaves them out.
            if (value instanceof String && !key.equals("from") && !key.startsWith(NOTIFICATION_PREFIX)
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey(NOTIFICATION_PREFIX + "body") ? new Notification(bundle.getString(NOTIFICATION_PREFIX + "body")) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
