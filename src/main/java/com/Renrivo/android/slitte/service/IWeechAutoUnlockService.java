/*
 * Runs as a foreground Android service that scans for the beacons of activated bike bookings and
 * saved garage-door beacons. It unlocks the bike when a booked beacon is found, opens the garage
 * door when a door beacon is found, and reports a loss once a beacon stays away long enough.
 * onCreate gets the manager singletons, builds the scan manager with the two callbacks and enters
 * the foreground, and onStartCommand then collects beacon ids on a worker thread and subscribes.
 * Discovery and loss callbacks share the timing fields under one lock. A Handler delays the loss
 * action, so a beacon that reappears cancels it.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.helpers.IWeechRequestHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.IWeechUnlockException;
import com.Renrivo.android.slitte.manager.IWeechAutoUnlockManager;
import com.Renrivo.android.slitte.manager.IWeechBookingManager;
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class IWeechAutoUnlockService extends Service {

    private static final String TAG = IWeechAutoUnlockService.class.getSimpleName();

    /**
     * Passed with the request duration to the scan manager after each unlock, as the minimum gap
     * between battery requests.
     */
    private static final int MIN_DELAY_BETWEEN_REQUESTING_BEACON_BATTERY = 300000; // 5 min
    private static final int REQUEST_BEACON_BATTERY_DURATION = 3000;
    /**
     * Floor that getMinBeaconLostTime applies to a booking's own lost time.
     */
    private static final int MIN_BEACON_LOST_TIME = 3000; // min beacon lost time used for all beacons
    private static final int DEFAULT_BEACON_LOST_TIME = 10000; // default beacon lost time, only used if min beacon lost value is not provided in booking
    /**
     * Minimum gap between two unlock attempts, checked against lastTimeBikeFound.
     */
    private static final int MIN_BEACON_FOUND_ACTION_DISTANCE = 5000; // executes an action when the bike was found only if the bike was found more than X ms. ago
    private static final int MIN_TIME_BETWEEN_OPEN_GARAGE_DOOR_REQUESTS = 10000;
    private static final int TRY_COUNT_OPEN_GARAGE_DOOR = 3;

    private NearbyForegroundScanManager nearbyForegroundScanManager = null;
    private IWeechBookingManager iWeechBookingManager = null;
    private IWeechAutoUnlockManager iWeechAutoUnlockManager = null;

    /**
     * Set on each loss of the tracked beacon, even one already lost, so discovery measures the
     * lost-time window from the latest loss.
     */
    private long lastTimeLost = 0;
    private long lastTimeBikeFound = 0; // ensures that the unlock request will be posted max. once in X seconds
    /**
     * Reset to false on a command error, so the next discovery skips the lost-time check and tries
     * again.
     */
    private boolean bikeWasFoundOnce = false;
    private long lastTimeGarageDoorOpened = 0;

    private final Object syncAirdentifyResponses = new Object();

    /**
     * Beacon that last triggered an unlock; loss events for other ids are ignored, and while it is
     * null any loss is processed.
     */
    private String lastBeaconId = null;
    /**
     * Starts true, so a loss before any unlock attempt is ignored; it is cleared on each attempt
     * and set again by the delayed loss runnable.
     */
    private boolean beaconLostSurely = true;
    /**
     * Built without an explicit Looper, so it posts to the looper of the thread that constructs
     * the service.
     */
    private final Handler beaconLostHandler = new Handler();

    private final NearbyForegroundScanManager.NearbyCallback nearbySubscription = new NearbyForegroundScanManager.NearbyCallback() {

        @Override
        public void onDistanceChanged(String barcode, AirdentifyBase.Type type, Distance distance) {
            // not used
        }

        @Override
        public void onBleSignalChanged(String barcode, AirdentifyBase.Type type, BleSignal bleSignal) {
            // not used
        }

        @Override
        public void onAirdentifyDiscovered(String beaconId, String airdentifyFoundResponese, AirdentifyBase.Type type) {
            // Skipping here happens before any shared state is touched.
            if (iWeechBookingManager == null) {
                Log.w(TAG, "uonAirdentifyDiscovered, iWeechBookingManager is null");
                return;
            }

            StoreIWeechBookingCall.IWeechStoredBooking booking = iWeechBookingManager.getSavedBookingByBeaconId(beaconId);

            // A beacon with no current booking may still be a door beacon, so it is handed to the
            // door check instead.
            if (!IWeechBookingManager.isCurrentlyBooking(booking)) {
                checkDoorBeaconFound(beaconId);
                return;
            }

            if (!IWeechBookingManager.isBookingActivated(booking)) {
                Log.d(TAG, "don't unlock bike, booking is not activated");
                return;
            }

            // Resolved before taking the lock; it is the same window that the loss runnable waits
            // for.
            long minLostTimeMs = getMinBeaconLostTime(booking);

            synchronized (syncAirdentifyResponses) {
                if ((lastBeaconId != null) && lastBeaconId.equals(beaconId)) {
                    // Cancels only a pending loss for the beacon being tracked; the loss runnable
                    // is not cancelled when a different beacon appears.
                    beaconLostHandler.removeCallbacksAndMessages(null); // beacon found again-->cancel pending lost call
                }

                // execute actions only if beacon wasn't found twice within the last X sec.
                if (!StaticMethods.isTimeout(lastTimeLost, minLostTimeMs) && bikeWasFoundOnce) {
                    // Once the bike has been handled, a reappearance inside the lost-time window
                    // after the last loss is treated as the same visit and does nothing.
                    return;
                }

                // check if action was executed 5 sec ago to prevent firing it twice at the same time.
                if (!StaticMethods.isTimeout(lastTimeBikeFound, MIN_BEACON_FOUND_ACTION_DISTANCE)) {
                    return;
                }

                // All four fields are updated together under the lock before the unlock call,
                // which runs outside the lock.
                lastTimeBikeFound = System.currentTimeMillis();
                bikeWasFoundOnce = true;
                lastBeaconId = beaconId;
                beaconLostSurely = false;
            }

            if (iWeechAutoUnlockManager == null) {
                Log.w(TAG, "unlock iweech not executed, iWeechAutoUnlockManager is null");
                return;
            }

            Log.d(TAG, "unlock iweech");
            // getForceUnlock is a nullable Boolean: null counts as false, and true skips the state
            // query and unlocks directly.
            if ((booking.getForceUnlock() != null) && booking.getForceUnlock()) {
                iWeechAutoUnlockManager.unlockIWeech(booking, unlockCommandCallback);
            } else {
                // Queries the bike state first and sends an unlock only when the reported data
                // does not show it unlocked.
                iWeechAutoUnlockManager.checkIWeechUnlocked(booking, progress -> {
                    try {
                        if (progress.getProgressType() == ProgressType.ON_COMMAND_FINISHED) {
                            // With no device the result is dropped and bikeWasFoundOnce stays
                            // true, so no retry is forced.
                            if (progress.getDevice() == null) {
                                return;
                            }

                            IWeechData bikeState = (IWeechData) progress.getDevice().getData();
                            if ((bikeState != null) && (bikeState.getUnlocked() != null) && bikeState.getUnlocked()) {
                                onBikeUnlocked();
                            } else {
                                // Reuses the shared unlock callback, so both paths end in
                                // onBikeUnlocked on success.
                                iWeechAutoUnlockManager.unlockIWeech(booking, unlockCommandCallback);
                            }
                        } else if (progress.getProgressType() == ProgressType.ON_COMMAND_ERROR) {
                            bikeWasFoundOnce = false; // get state updated next time as it seems not to function
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "exception in checkIWeechUnlocked callback");
                    }
                });
            }
        }

        @Override
        public void onAirdentifyLost(String beaconId, AirdentifyBase.Type type) {
            synchronized (syncAirdentifyResponses) {
                // Losses of door beacons or of other bikes arrive here too and stop at this check.
                if ((lastBeaconId != null) && !lastBeaconId.equals(beaconId)) {
                    // that's not the last beacon that was found
                    // might also be a door beacon
                    // ignore it anyway
                    return;
                }

                lastTimeLost = System.currentTimeMillis();

                if (beaconLostSurely) {
                    Log.d(TAG, "beacon lost already surely");
                    return; // notification is already shown
                }

                // A missing booking leaves beaconLostSurely false, so a later loss of the same
                // beacon is processed again.
                StoreIWeechBookingCall.IWeechStoredBooking booking = iWeechBookingManager.getSavedBookingByBeaconId(beaconId);

                if (booking == null) {
                    return;
                }

                // Final so the delayed runnable can capture it; it doubles as the delay.
                final long minLostTimeMs = getMinBeaconLostTime(booking);

                Log.d(TAG, "start lost handler");

                beaconLostHandler.removeCallbacksAndMessages(null); // ensure only one call of the following code will be done
                // Runs only if the same beacon is not rediscovered and onDestroy does not clear
                // the handler before the delay ends.
                beaconLostHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Takes the same lock as discovery, so setting beaconLostSurely cannot
                            // interleave with a new unlock attempt.
                            synchronized (syncAirdentifyResponses) {
                                Log.d(TAG, "beacon lost for " + minLostTimeMs + " ms, show notification");

                                beaconLostSurely = true;
                                iWeechAutoUnlockManager.onBeaconLostSurely(beaconId, booking);

                                try {
                                    // Refreshes the service through its handler with the
                                    // CONNECTING description once the bike counts as gone.
                                    IWeechAutoUnlockServiceHandler.getInstance().startOrStopServiceBasedOnBookings(null, ServiceDescriptionType.CONNECTING);
                                } catch (Exception e) {
                                    Log.w(TAG, e, "startOrStopServiceBasedOnBookings exception (after beacon lost)");
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e, "error in onBeaconLostSurely()");
                        }
                    }
                }, minLostTimeMs);
            }
        }

        @Override
        public void onSubscriptionExpired() {
            Log.w(TAG, "onSubscriptionExpired() --> endService()");
            // The service does not renew the subscription; it shuts down instead.
            endService();
        }
    };

    /**
     * Returns the booking's lost time, raised to the floor. For example, null gives 10000, 2000
     * gives 3000 and 8000 stays 8000.
     */
    private long getMinBeaconLostTime(StoreIWeechBookingCall.IWeechStoredBooking booking) {
        if (booking.getMinBeaconLostTimeMs() == null) {
            return DEFAULT_BEACON_LOST_TIME;
        }

        return (booking.getMinBeaconLostTimeMs() >= MIN_BEACON_LOST_TIME)
                ? booking.getMinBeaconLostTimeMs()
                : MIN_BEACON_LOST_TIME;
    }

    /**
     * Records that permission is not granted, so the manager's stored flag reflects the denial
     * before the service stops.
     */
    private final NearbyForegroundScanManager.NearbyPermissionDeniedCallback nearbyPermissionDeniedCallback = new NearbyForegroundScanManager.NearbyPermissionDeniedCallback() {
        @Override
        public void onPermissionDenied() {
            iWeechBookingManager.saveNearbyPermissionGrantedOnceSecure(false);
            endService();
        }
    };

    /**
     * Passed to the service handler to choose the notification text; this class itself passes only
     * CONNECTING and UNLOCKED.
     */
    public enum ServiceDescriptionType {
        USE_LAST_TYPE,
        CONNECTING,
        UNLOCKED,
        LOCKED
    }

    /**
     * Shared by the forced and checked unlock paths. On finish it hides the lock notification and
     * runs the post-unlock steps, and on error it clears bikeWasFoundOnce so the next discovery
     * retries.
     */
    private final DeviceCommandCallback unlockCommandCallback = new DeviceCommandCallback() {
        @Override
        public void onProgressChanged(DeviceProgress progress) {
            if (progress.getProgressType() == ProgressType.ON_COMMAND_FINISHED) {
                IWeechAutoUnlockManager.hideLockBikeNotification();
                onBikeUnlocked();
            } else if (progress.getProgressType() == ProgressType.ON_COMMAND_ERROR) {
                bikeWasFoundOnce = false; // get state updated next time as it seems not to function
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // not used
        return null;
    }

    @Override
    public void onCreate() {
        try {
            Log.i(TAG, "onCreate()");
            // If anything here throws, the error is only logged and super.onCreate still runs, so
            // the manager fields can stay null; callbacks and onStartCommand check for that.
            iWeechBookingManager = IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext());
            iWeechAutoUnlockManager = IWeechAutoUnlockManager.getInstance(SlitteApp.Companion.getAppContext());

            nearbyForegroundScanManager = new NearbyForegroundScanManager(this,
                    nearbySubscription, nearbyPermissionDeniedCallback);

            StoreIWeechBookingCall.IWeechStoredBooking[] bookings = iWeechBookingManager.getCurrentBookings();
            // Enters the foreground with notification id 50, built from the current bookings with
            // the CONNECTING description.
            startForeground(50, IWeechAutoUnlockServiceHandler.getInstance().getNotificationToShow(bookings, ServiceDescriptionType.CONNECTING));
        } catch (Exception e) {
            Log.e(TAG, e, "error in onCreate()");
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // Checked on the calling thread, so without permission no worker thread starts.
        if (!NearbyForegroundScanManager.getNeccessaryPermissions().hasPermission()) {
            endService(); // no permission!!!
            return START_NOT_STICKY;
        }

        // The subscription happens on this thread after START_STICKY has been returned, so
        // failures end the service from here rather than through the return value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StoreIWeechBookingCall.IWeechStoredBooking[] bookings = iWeechBookingManager.getCurrentBookings();

                    if (bookings == null) {
                        Log.w(TAG, "end service (no bookings)");
                        endService();
                        return;
                    }

                    // Builds a list of distinct ids. For example, activated bookings on A, A and B
                    // plus door ids B and C give [A, B, C]; bookings that are not activated add
                    // nothing.
                    List<String> beaconIds = new ArrayList<>();
                    for (StoreIWeechBookingCall.IWeechStoredBooking booking : bookings) {
                        if (IWeechBookingManager.isBookingActivated(booking) && (booking.getBeaconId() != null) && !beaconIds.contains(booking.getBeaconId())) {
                            beaconIds.add(booking.getBeaconId());
                        }
                    }

                    String[] doorIds = iWeechBookingManager.getSavedDoorBeaconIds();
                    if (doorIds != null) {
                        for (String doorId : doorIds) {
                            if ((doorId != null) && !beaconIds.contains(doorId)) {
                                beaconIds.add(doorId);
                            }
                        }
                    }

                    // Both an empty booking array and bookings whose ids were all filtered out end
                    // up here.
                    if (beaconIds.size() <= 0) {
                        Log.w(TAG, "end service (no beacon id)");
                        endService();
                        return;
                    }

                    if (nearbyForegroundScanManager == null) {
                        Log.w(TAG, "end service (nearbyForegroundScanManager is null)");
                        endService();
                        return;
                    }

                    // The scan window runs from the current UTC time, scaled by 1000, to the
                    // latest expiration among the bookings.
                    long lastExpirationDate = IWeechBookingManager.getLastExpirationDate(bookings);
                    if (!nearbyForegroundScanManager.subscribe(beaconIds, ((TimeManager.getInstance().getUTCTime() * 1000L)), lastExpirationDate, true)) {
                        Log.w(TAG, "end service (subscribe nearby-service failed)");
                        endService();
                        return;
                    }

                    // Authorization runs only after the subscription succeeded.
                    if (iWeechAutoUnlockManager != null) {
                        iWeechAutoUnlockManager.authorizeBookings(bookings);
                    } else {
                        Log.w(TAG, "can't authorizeBookings, iWeechAutoUnlockManager is null");
                    }
                } catch (Exception e) {
                    Log.w(TAG, e, "end service (error in onStartCommand())");
                    endService();
                }
            }
        }).start();

        // START_STICKY is returned whether or not the worker thread later ends the service.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        try {
            // Clears the pending loss runnable, so it cannot call the managers after the service
            // is gone.
            beaconLostHandler.removeCallbacksAndMessages(null);
            IWeechRequestHelper.getInstance().cancelRemainingOpenDoorRequests();

            if (nearbyForegroundScanManager != null) {
                nearbyForegroundScanManager.dispose();
            }
        } catch (Exception e) {
            Log.w(TAG, e, "onDestroy() failed");
        }

        super.onDestroy();
    }

    /**
     * Each exit path in the callbacks and onStartCommand calls this. stopSelf sits in its own try,
     * so it still runs after removeExpiredBookings fails with an IWeechUnlockException.
     */
    private void endService() {
        try {
            if (nearbyForegroundScanManager != null) {
                nearbyForegroundScanManager.dispose();
            }

            if (iWeechBookingManager != null) {
                iWeechBookingManager.removeExpiredBookings();
            }
        } catch (IWeechUnlockException e) {
            Log.w(TAG, e, "removeExpiredBookings exception");
        }

        try {
            stopSelf();
        } catch (Exception e) {
            Log.w(TAG, e, "stopSelf exception");
        }
    }

    /**
     * Called on a confirmed unlock, whether the bike was already unlocked or the unlock command
     * finished.
     */
    private void onBikeUnlocked() {
        try {
            // Refreshes the service through its handler with the UNLOCKED description.
            IWeechAutoUnlockServiceHandler.getInstance().startOrStopServiceBasedOnBookings(null, ServiceDescriptionType.UNLOCKED); // update after unlocking display
        } catch (Exception e) {
            Log.w(TAG, e, "startOrStopServiceBasedOnBookings exception (after auto unlock)");
        }

        // refresh the beacon battery values after unlocking
        if (nearbyForegroundScanManager != null) {
            // Requests for 3000 ms, with at least 300000 ms between requests, as the constants
            // above set.
            nearbyForegroundScanManager.requestBeaconBatteryValues(REQUEST_BEACON_BATTERY_DURATION, MIN_DELAY_BETWEEN_REQUESTING_BEACON_BATTERY);
        }
    }

    /**
     * Called for any discovered beacon without a current booking, which makes it the door path.
     */
    private void checkDoorBeaconFound(String beaconId) {
        synchronized (syncAirdentifyResponses) {
            // execute action only if beacon wasn't found twice within the last X sec. (even if the iWeech wasn't found in between)
            if (!StaticMethods.isTimeout(lastTimeGarageDoorOpened, MIN_TIME_BETWEEN_OPEN_GARAGE_DOOR_REQUESTS)) {
                return;
            }

            lastTimeGarageDoorOpened = System.currentTimeMillis();
        }

        if (iWeechBookingManager == null) {
            Log.w(TAG, "checkDoorBeaconFound not executed, iWeechBookingManager is null");
            return;
        }

        // Ids without a current booking that are not door beacons stop here.
        if (!iWeechBookingManager.isDoorBeaconId(beaconId)) {
            return;
        }

        if (iWeechAutoUnlockManager == null) {
            Log.w(TAG, "checkDoorBeaconFound not executed, iWeechAutoUnlockManager is null");
            return;
        }

        // Tries up to three times, with no callback.
        IWeechRequestHelper.getInstance().openBikeGarageDoor(TRY_COUNT_OPEN_GARAGE_DOOR, null);
    }
}
