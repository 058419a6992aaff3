package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus (Otto). Events may be posted from any thread; they are delivered to the
 * subscribers on the main thread.
 */
public class EventBus extends Bus {

    /**
     * Two separate buses: events posted to one never reach subscribers of the other.
     */
    private static EventBus m_instance;
    private static EventBus m_notificationInstance;

    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    private EventBus(String identifier) {
        // ThreadEnforcer.ANY lets post be called from any thread; post below moves delivery to the
        // main thread itself.
        super(ThreadEnforcer.ANY, identifier);
    }

    public static synchronized EventBus getInstance() {
        if (m_instance == null) {
            m_instance = new EventBus("default");
        }
        return m_instance;
    }

    public static synchronized EventBus getNotificationInstance() {
        if (m_notificationInstance == null) {
            m_notificationInstance = new EventBus("notification");
        }
        return m_notificationInstance;
    }

    /** callers register again on each resume (SimpleWebActivity also in onCreate): one object stays registered once */
    @Override
    public void register(Object object) {
        try {
            super.register(object);
        } catch (IllegalArgumentException alreadyRegistered) {
            // Otto refuses a second registration of the same object; its handlers are registered already
        }
    }

    @Override
    public void post(final Object event) {
        // On the main thread, delivery is synchronous, so subscribers have run when post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Other threads queue the delivery on the main looper, so post returns before any
            // subscriber runs.
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.super.post(event);
                }
            });
        }
    }
}
