// Stand-in for Google Play services Nearby (play-services-nearby, not served by any registry): entry point of the Messages API.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context);
    }

    /**
     * Ignores the options, which Play services applies.
     */
    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient(context);
    }
}
