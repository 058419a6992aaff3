/*
 * Decides from the stored bookings whether the background auto-unlock service should run, then
 * starts or stops it. startOrStopServiceBasedOnBookings is the entry point. It checks login and
 * whether activation is allowed, prunes expired bookings, schedules a re-check for when the next
 * booking begins, and then either starts the service or stops it. Starting first requires
 * Bluetooth, Play services and the Nearby permission. A Bluetooth state receiver, registered once,
 * stops the service when Bluetooth turns off and reruns the check when it turns on. The running
 * flag lives in SingletonServiceManager, and both start and stop read it before touching the
 * service.
 */
package com.Renrivo.android.slitte.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall.IWeechStoredBooking;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.IWeechUnlockException;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.IWeechBookingManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.renrivo.utilities.logger.Log;

import static com.Renrivo.android.slitte.data.model.IWeechUnlockException.Type.BLUETOOTH_OFF;
import static com.Renrivo.android.slitte.data.model.IWeechUnlockException.Type.NEARBY_PERMISSIONS_NOT_GRANTED;
import static com.Renrivo.android.slitte.data.model.IWeechUnlockException.Type.PLAY_SERVICES_NOT_AVAILABLE;

public class IWeechAutoUnlockServiceHandler {

    /**
     * Fixed id, so each notify call replaces the one existing notification instead of adding a new
     * one.
     */
    public static final int notificationId_unlockService = 50;
    public static final String notificationChannelId_unlockService = "eBike_channel";

    private static final String TAG = IWeechAutoUnlockServiceHandler.class.getSimpleName();
    /**
     * Lock guarding lazy creation of the single instance in getInstance.
     */
    private static final Object syncInstance = new Object();
    private static IWeechAutoUnlockServiceHandler instance = null;

    /**
     * Posted by autostartHandler, so it runs on the main thread. It moves the booking check onto a
     * new thread, and syncAutostart makes overlapping timed checks run one at a time.
     */
    private final Runnable autostartRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (IWeechAutoUnlockServiceHandler.this.syncAutostart) {
                            try {
                                // A null activity means no permission prompt can be shown. start()
                                // then needs an earlier recorded Nearby grant or throws
                                // NEARBY_PERMISSIONS_NOT_GRANTED, which is only logged here.
                                startOrStopServiceBasedOnBookings(null);
                            } catch (Exception e) {
                                Log.w(TAG, e, "error in autostart " +
                                        "startOrStopServiceBasedOnBookings");
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.w(TAG, e, "error in new Thread(), autostart " +
                        "startOrStopServiceBasedOnBookings");
            }
        }
    };

    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            try {
                String action = intent.getAction();
                if (null == action) {
                    return;
                }
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 is used when the extra is missing and matches no case. Intermediate
                    // states such as turning on or turning off fall to default and are ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "btStateReceiver, bt is ON, stop service...");
                            stop(SlitteApp.Companion.getAppContext());
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "btStateReceiver, bt is ON, start service...");
                            // Passes CONNECTING explicitly so the notification text resets instead
                            // of keeping the last type. Thrown exceptions such as BLUETOOTH_OFF
                            // end up in the catch below and are logged.
                            startOrStopServiceBasedOnBookings(null,
                                    IWeechAutoUnlockService.ServiceDescriptionType.CONNECTING);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e, "btStateReceiver - error in onReceive");
            }
        }
    };

    private final Object syncAutostart = new Object();
    private final Object syncBtReceiverRegistered = new Object();

    private final Object syncNearbyPermissionSubscribed = new Object();
    private final Handler autostartHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty listener used only for the one-off Nearby subscription in start(). It is unsubscribed
     * again as soon as that subscription succeeds.
     */
    private final MessageListener defaultMessageListener = new MessageListener() {
    };

    /**
     * Last concrete description type, kept so that calls passing USE_LAST_TYPE keep the previous
     * notification text. It starts as CONNECTING.
     */
    private IWeechAutoUnlockService.ServiceDescriptionType currentDescriptionType =
            IWeechAutoUnlockService.ServiceDescriptionType.CONNECTING;

    /**
     * Guarded by syncBtReceiverRegistered so the receiver is registered at most once per instance.
     */
    private boolean btReceiverRegistered = false;

    private IWeechAutoUnlockServiceHandler() {
    }

    /**
     * Creates the single instance lazily under syncInstance.
     */
    public static IWeechAutoUnlockServiceHandler getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new IWeechAutoUnlockServiceHandler();
            }
        }
        return instance;
    }

    /**
     * Overload that keeps the notification description chosen by the previous call.
     */
    public void startOrStopServiceBasedOnBookings(Activity activity) throws IWeechUnlockException {
        startOrStopServiceBasedOnBookings(activity,
                IWeechAutoUnlockService.ServiceDescriptionType.USE_LAST_TYPE);
    }

    /**
     * Throws BLUETOOTH_OFF or PLAY_SERVICES_NOT_AVAILABLE only when the service ought to run. If
     * the Nearby permission is missing and activity is null, neither start nor stop is called.
     */
    public void startOrStopServiceBasedOnBookings(Activity activity, IWeechAutoUnlockService.ServiceDescriptionType descriptionType)
            throws IWeechUnlockException {
        // Does nothing at all unless the app-type check on SlitteApp passes.
        if (!SlitteApp.Companion.isChaynsApp()) {
            return;
        }
        final IWeechBookingManager iWeechBookingManager =
                IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext());
        // destroy() also cancels any pending timed re-check, not just the service.
        if(!iWeechBookingManager.isActivateServiceAllowed() || !LoginManager.Companion.getInstance().isLoggedIn()){
            destroy();
            return;
        }

        // Registered before the booking checks, so a later Bluetooth change still reruns this
        // method even if this call ends in destroy().
        registerBluetoothStateReceiver(SlitteApp.Companion.getAppContext());
        try {
            // A result of zero or less tears everything down through destroy(). If the call
            // throws, the error is logged and the later steps still run.
            int bookingsRemoved = iWeechBookingManager.removeExpiredBookings();
            if (bookingsRemoved <= 0) {
                destroy();
                return;
            }
        } catch (IWeechUnlockException e) {
            Log.w(TAG, e, "removeExpiredBookings exception");
        }
        try {
            // Pending callbacks are cleared first so only one re-check is ever queued. For
            // example, a distance of 60000 ms posts the runnable after 70000 ms, 10 s after the
            // booking begins.
            long nextBookingDistance = iWeechBookingManager.getNextBookingInFutureDistance();
            autostartHandler.removeCallbacksAndMessages(null);
            if (nextBookingDistance > 0) {
                // re-check shortly after the next booking has begun
                autostartHandler.postDelayed(autostartRunnable, nextBookingDistance + 10000L);
            }
        } catch (Exception e) {
            Log.w(TAG, e, "getNextBookingInFuture exception");
        }

        // The same array drives both the start decision and the notification built in start().
        final IWeechStoredBooking[] bookings = iWeechBookingManager.getCurrentBookings();

        if (mustStartUnlockService(iWeechBookingManager, bookings)) {
            if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                throw new IWeechUnlockException(BLUETOOTH_OFF);
            } else if (!SlitteApp.Companion.isGooglePlayServicesAvailable()) {
                throw new IWeechUnlockException(PLAY_SERVICES_NOT_AVAILABLE);

            } else if (NearbyForegroundScanManager.getNeccessaryPermissions().hasPermission()) {
                start(SlitteApp.Companion.getAppContext(), activity, bookings, descriptionType);
            } else if (activity != null) {
                PermissionManager.checkPermission(activity,
                        NearbyForegroundScanManager.getNeccessaryPermissions(),
                        granted -> {
                    try {
                        final IWeechStoredBooking[] innerBookings =
                                iWeechBookingManager.getCurrentBookings();
                        if (granted && mustStartUnlockService(iWeechBookingManager, innerBookings)) {
                            start(SlitteApp.Companion.getAppContext(), activity, innerBookings, descriptionType);
                        } else {
                            stop(SlitteApp.Companion.getAppContext());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "exception in start service");
                    }
                });
            }
        } else {
            stop(SlitteApp.Companion.getAppContext());
        }
    }

    /**
     * True only with at least one booking, activation allowed, and either an activated booking or
     * known door beacon ids. A null or empty array gives false.
     */
    private boolean mustStartUnlockService(IWeechBookingManager iWeechBookingManager,
                                           IWeechStoredBooking[] bookings) {
        return bookings != null && bookings.length > 0 &&
                iWeechBookingManager.isActivateServiceAllowed() &&
                (IWeechBookingManager.hasActivatedBooking(bookings) ||
                        iWeechBookingManager.hasDoorBeaconIds());
    }

    /**
     * Without an activity, it needs a previously recorded Nearby grant. With an activity and no
     * recorded grant, a throwaway Nearby subscription decides. On success the grant is saved, the
     * subscription is dropped and the service starts. On failure a refusal is saved and the
     * service is stopped.
     */
    private void start(Context context, Activity activity, IWeechStoredBooking[] bookings,
                       IWeechAutoUnlockService.ServiceDescriptionType descriptionType)
            throws IWeechUnlockException {
        if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
            throw new IWeechUnlockException(BLUETOOTH_OFF);
        } else if (!SlitteApp.Companion.isGooglePlayServicesAvailable()) {
            throw new IWeechUnlockException(PLAY_SERVICES_NOT_AVAILABLE);
        }

        final boolean wasNearbyPermissionGrantedOnce =
                IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).wasNearbyPermissionGrantedOnce();
        if (activity == null) {
            if (!wasNearbyPermissionGrantedOnce) {
                throw new IWeechUnlockException(NEARBY_PERMISSIONS_NOT_GRANTED);
            }
            innerStartService(context, bookings, descriptionType);
        } else if (wasNearbyPermissionGrantedOnce) {
            innerStartService(context, bookings, descriptionType);
        } else {
            // The lock covers only issuing the subscription. The success and failure callbacks run
            // later, outside it.
            synchronized (syncNearbyPermissionSubscribed) {
                final MessagesClient nearbyClient = Nearby.getMessagesClient(activity,
                        NearbyForegroundScanManager.getBleOptions());
                nearbyClient.subscribe(defaultMessageListener,
                        NearbyForegroundScanManager.getBleSubscribeOptions())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                try {
                                    IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext())
                                            .saveNearbyPermissionGrantedOnceSecure(true);
                                    nearbyClient.unsubscribe(defaultMessageListener)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    // onComplete fires whether or not the unsubscribe
                                                    // succeeded, so the service starts either way once
                                                    // the grant is saved.
                                                    innerStartService(context, bookings,
                                                            descriptionType);
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.w(TAG, e, "error in onSuccess()");
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext())
                                    .saveNearbyPermissionGrantedOnceSecure(false);
                            stop(SlitteApp.Companion.getAppContext());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Log.w(TAG, e1, "error in onFailure()");
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the running flag only after the start call returns. If any step throws, the exception
     * is logged and the flag keeps its old value.
     */
    private void innerStartService(Context context, IWeechStoredBooking[] bookings,
                                   IWeechAutoUnlockService.ServiceDescriptionType descriptionType) {
        try {
            final Intent intent = new Intent(context, IWeechAutoUnlockService.class);
            // Only when the service is already running is the notification refreshed here, in
            // place, under the shared id.
            if (SingletonServiceManager.INSTANCE.getIWeechAutoUnlockService()) {
                final Notification notification =
                        getNotificationToShow(bookings, descriptionType);
                if (null != notification) {
                    ((NotificationManager) SlitteApp.Companion.getAppContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(notificationId_unlockService, notification);
                }
            }
            // From Android O on, a background start must go through startForegroundService, and
            // the service then has to call startForeground soon afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            SingletonServiceManager.INSTANCE.setIWeechAutoUnlockService(true);
        } catch (Exception e) {
            Log.w(TAG, e, "error in innerStartService()");
        }
    }

    /**
     * Each step has its own try, so a failure clearing the handler still lets the service be
     * stopped.
     */
    public void destroy() {
        try {
            autostartHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Log.w(TAG, e, "error in onDestroy(), removeCallbacksAndMessages");
        }
        try {
            stop(SlitteApp.Companion.getAppContext());
        } catch (Exception e) {
            Log.w(TAG, e, "error in onDestroy() (stop service)");
        }
    }

    /**
     * Acts only when the flag says the service is running, so repeated calls are no-ops.
     */
    private void stop(Context context) {
        if (SingletonServiceManager.INSTANCE.getIWeechAutoUnlockService()) {
            context.stopService(new Intent(context, IWeechAutoUnlockService.class));
            SingletonServiceManager.INSTANCE.setIWeechAutoUnlockService(false);
        }
    }

    private void registerBluetoothStateReceiver(Context context) {
        synchronized (syncBtReceiverRegistered) {
            try {
                if (!btReceiverRegistered) {
                    context.registerReceiver(btStateReceiver,
                            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    btReceiverRegistered = true;
                }
            } catch (Exception e) {
                Log.w(TAG, e, "registerReceiver() btStateReceiver error");
            }
        }
    }

    /**
     * Only LOCKED and UNLOCKED have their own text. Every other type, including CONNECTING and
     * USE_LAST_TYPE, gets the connecting text.
     */
    public static String getNotifiactionDescription(IWeechAutoUnlockService.ServiceDescriptionType descriptionType) {
        switch (descriptionType) {
            case LOCKED:
                return SlitteApp.Companion.getAppContext().getString(R.string.iweech_autounlock_notification_description_locked);
            case UNLOCKED:
                return SlitteApp.Companion.getAppContext().getString(R.string.iweech_autounlock_notification_description_unlocked);
            default:
                return SlitteApp.Companion.getAppContext().getString(R.string.iweech_autounlock_notification_description_connecting);
        }
    }

    /**
     * Returns null when there is neither an activated booking nor door beacon ids. Example: after
     * a call with UNLOCKED, a later call with USE_LAST_TYPE still shows the unlocked text, because
     * currentDescriptionType is only replaced by concrete types.
     */
    public Notification getNotificationToShow(IWeechStoredBooking[] bookings,
                                              IWeechAutoUnlockService.ServiceDescriptionType descriptionType) {
        final NotificationManager notificationManager =
                (NotificationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationTitle, notificationDescription;
        if (IWeechBookingManager.hasActivatedBooking(bookings)) {
            notificationTitle = SlitteApp.Companion.getAppContext()
                    .getString(R.string.iweech_autounlock_notification_title_prefix);
            // The space is added only for a non-empty postfix, so the title never ends in a stray
            // space.
            if (IWeechBookingManager.getServicePushTitlePostfix(bookings).length() > 0) {
                notificationTitle += " " + IWeechBookingManager.getServicePushTitlePostfix(bookings);
            }

            if (descriptionType != IWeechAutoUnlockService.ServiceDescriptionType.USE_LAST_TYPE) {
                currentDescriptionType = descriptionType;
            }
            notificationDescription = getNotifiactionDescription(currentDescriptionType);
        } else if (IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).hasDoorBeaconIds()) {
            notificationTitle = SlitteApp.Companion.getAppContext()
                    .getString(R.string.iweech_garage_door_autounlock_notification_title);
            notificationDescription = SlitteApp.Companion.getAppContext()
                    .getString(R.string.iweech_garage_door_autounlock_notification_description);
        } else {
            return null;
        }
        final Notification.Builder builder = new Notification.Builder(SlitteApp.Companion.getAppContext())
                .setContentTitle(notificationTitle)
                .setContentText(notificationDescription)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_chayns);
        // Notification channels exist only from Android O on. Creating a channel whose id already
        // exists does not add a second one, so rebuilding the notification each time is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId_unlockService,
                    SlitteApp.Companion.getAppContext().getString(R.string.iweech_autounlock_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(notificationChannelId_unlockService);
        }
        return builder.build();
    }
}
