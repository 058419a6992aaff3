/*
 * Scans for nearby iBeacons over BLE while the app is in the foreground, using the Google Nearby
 * Messages API, and forwards found, lost, signal and distance events to a NearbyCallback as
 * "major:minor" strings. subscribe checks the time window and builds a filter of beacon ids under
 * the proximity UUID from UUIDs. It then removes any previous listener and registers the new one
 * only once that removal has finished, and schedules a Handler timeout that reports expiry. The
 * listener field is guarded by syncSubscription, and the MessagesClient is created lazily and
 * shared. A second part runs a short, rate-limited BleManager scan that logs beacon battery levels
 * and then stops it again.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.os.Handler;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.UUIDs;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.List;

/*
 * This manager class is meant to allow low energy ble beacon scanning
 * while the application is in foreground status.
 */
public class NearbyForegroundScanManager {
    /**
     * Separates major and minor in beacon id strings such as "1:55". It is used both to parse the
     * ids passed in and to format the ids reported back, so both directions stay in the same
     * format.
     */
    private static final String beaconMajorMinorSeparator = ":";
    private static final String TAG = NearbyForegroundScanManager.class.getSimpleName();
    /**
     * Guards foregroundMessageListener and the unsubscribe-then-subscribe sequence. The expiration
     * runnable also takes this lock before it reports expiry.
     */
    private final Object syncSubscription = new Object();
    /**
     * The Nearby listener that is currently registered. It is null when nothing is subscribed,
     * after a failed subscribe or unsubscribe, and after dispose. unsubscribe checks it to decide
     * whether to call the Nearby API at all.
     */
    private MessageListener foregroundMessageListener = null;
    private boolean isSubscribed;
    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so
     * instances must be created on a thread that has a Looper.
     */
    private final Handler expirationHandler = new Handler();
    private final Object syncNearbyClient = new Object();
    /**
     * Created lazily; read it through getMessagesClient rather than directly.
     */
    private MessagesClient nearbyClient = null;

    private final Context serviceContext;

    private final NearbyCallback nearbySubscription;
    private final NearbyPermissionDeniedCallback permissionDeniedCallback;

    /**
     * Create a new instance
     *
     * @param context the context in which's scope the object is instantiated.
     * @param callback will be called if the ble subscription state changes
     * @param permissionDeniedCallback will be called when a nearby (permission) missing exception occurs while
     *                                 trying to subscribe/unsubscribe to the nearby api.
     */
    public NearbyForegroundScanManager(final Context context, final NearbyCallback callback, final NearbyPermissionDeniedCallback permissionDeniedCallback) {
        serviceContext = context;
        this.nearbySubscription = callback;
        this.permissionDeniedCallback = permissionDeniedCallback;
    }
    public static PermissionManager.PERMISSIONS getNeccessaryPermissions() {
        return PermissionManager.PERMISSIONS.LOCATION;
    }
    /**
     * Get the options needed for starting the nearby api.
     *
     * @return the configured nearby options object
     */
    public static MessagesOptions getBleOptions() {
        // Limiting the client's permissions to BLE means it only scans over Bluetooth Low Energy.
        return new MessagesOptions.Builder()
                .setPermissions(NearbyPermissions.BLE)
                .build();
    }
    /**
     * Get the subscribe options needed.
     *
     * @return the configured subscribe options object
     */
    public static SubscribeOptions getBleSubscribeOptions() {
        // subscribe does not use this object; it builds its own options with the same BLE_ONLY
        // strategy plus a filter and an expiry callback.
        return new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .build();
    }
    /**
     * If no nearby messagesClient is instantiated, create one.
     *
     * @return the loaded nearby messagesClient.
     */
    private MessagesClient getMessagesClient() {
        // Both the null check and the creation happen under the lock, so concurrent first callers
        // end up sharing a single client.
        synchronized (syncNearbyClient) {
            if(nearbyClient == null)
                nearbyClient = Nearby.getMessagesClient(serviceContext, getBleOptions());
        }
        return nearbyClient;
    }

    /**
     * Creates a listener for beaconIds.
     *
     * @param beaconIds list of all wanted beaconIds
     * @param startTime The time when the listening started.
     * @param endTime The time to stop listening.
     * @param requireBeacon a flag to indicate whether the function should abort if no valid beaconId is given.
     *
     * @return boolean if subscribed as expected.
     */
    public boolean subscribe(final List<String> beaconIds, final long startTime, final long endTime, final boolean requireBeacon) {
        // A null list fails fast only when a beacon is required; otherwise it falls through to the
        // wildcard filter below.
        if(beaconIds == null && requireBeacon)
            return false;
        // The duration is passed to postDelayed, so both times must be in milliseconds. For
        // example, start 1000 and end 61000 give a 60000 ms timeout.
        final long durationTime = endTime - startTime;
        if(durationTime <= 0){
            // abort if timeFrame has already passed
            return false;
        }
        synchronized (syncSubscription) {
            final MessageFilter.Builder builder = new MessageFilter.Builder();
            int addedBeaconsToFilter = 0;
            if(beaconIds != null){
                // Each entry is parsed independently, and invalid entries are skipped, so a partly
                // valid list still subscribes to its valid ids.
                for (int i = 0; i < beaconIds.size(); i++) {
                    final String beaconId = beaconIds.get(i);
                    if(beaconId != null && (beaconId.contains(beaconMajorMinorSeparator))){
                        try{
                            // "12:345" gives major 12 and minor 345. Values outside the short
                            // range, such as "40000:1", throw NumberFormatException. "1:" throws
                            // on index 1. In "1:2:3" the trailing part is ignored.
                            final Short major = Short.parseShort(beaconId.split(beaconMajorMinorSeparator)[0]);
                            final Short minor = Short.parseShort(beaconId.split(beaconMajorMinorSeparator)[1]);
                            // only add beacon to filter if both is valid
                            // the 1st parameter (beaconUuid) is the default chayns proximity uuid
                            builder.includeIBeaconIds(UUIDs.getChaynsBeaconProximityUUID(), major, minor);
                            addedBeaconsToFilter++;
                        }catch (Exception e) {
                            Log.w(TAG, e, "invalid beacon format: "+beaconId);
                        }
                    }
                }
            }
            // When no entry survived parsing, requireBeacon decides between failing and widening
            // the filter to every beacon with the proximity UUID.
            if(addedBeaconsToFilter <= 0){
                if(requireBeacon){
                    Log.w(TAG, "no beacon to subscribe to");
                    return false;
                }else{
                    // without any beacon, this method will subscribe to all beacons with the chayns proximity uuid
                    builder.includeIBeaconIds(UUIDs.getChaynsBeaconProximityUUID(), null, null);
                }
            }
            // The new subscription is registered only in finished(). With an active listener this
            // runs asynchronously after Nearby confirms the removal. If that removal fails,
            // finished() never runs, no new subscription is made and the permission-denied
            // callback fires instead.
            unsubscribe(new TaskCallback() {
                @Override
                public void finished() {
                    try {
                        synchronized (syncSubscription) {
                            // The listener and filter are built inside the completion callback, so
                            // they capture the builder prepared above.
                            foregroundMessageListener = new MessageListener() {
                                @Override
                                public void onFound(Message message) {
                                    try {
                                        Log.d(TAG, "BEACON_FOREGROUND, onFound: " + new String(message.getContent()));
                                        // Only messages of the iBeacon id type are handled;
                                        // messages of any other type are ignored.
                                        if(message == null || message.getType() == null || !message.getType().equals("__i_beacon_id"))
                                            return;
                                        final IBeaconId beaconId = IBeaconId.from(message);
                                        // Masking with 0xFFFF reads the signed short as unsigned
                                        // 0..65535. For example, a major of -1 and a minor of 7
                                        // give "65535:7". The uid is reported as the literal
                                        // "n/a".
                                        final String beaconIdString = (beaconId.getMajor() & 0xFFFF) + beaconMajorMinorSeparator + (beaconId.getMinor() & 0xFFFF);
                                        nearbySubscription.onAirdentifyDiscovered(beaconIdString, "n/a", AirdentifyBase.Type.Beacon);
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "onFound() exception");
                                    }
                                }
                                @Override
                                public void onLost(Message message) {
                                    try {
                                        // Same type filter as onFound, so lost events only ever
                                        // report ids in the format that onFound reported.
                                        if(message == null || message.getType() == null || !message.getType().equals("__i_beacon_id"))
                                            return;
                                        Log.d(TAG, "BEACON_FOREGROUND, onLost: " + new String(message.getContent()));
                                        final IBeaconId beaconId = IBeaconId.from(message);
                                        final String beaconIdString = (beaconId.getMajor() & 0xFFFF) + beaconMajorMinorSeparator + (beaconId.getMinor() & 0xFFFF);
                                        nearbySubscription.onAirdentifyLost(beaconIdString, AirdentifyBase.Type.Beacon);
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "onLost() exception");
                                    }
                                }
                                @Override
                                public void onBleSignalChanged(final Message message, final BleSignal bleSignal) {
                                    try {
                                        if(message == null || message.getType() == null || !message.getType().equals("__i_beacon_id"))
                                            return;
                                        // extractBeaconId repeats the type check and formats the
                                        // id exactly as onFound does, so ids match across all four
                                        // events.
                                        final String beaconIdString = extractBeaconId(message);
                                        nearbySubscription.onBleSignalChanged(beaconIdString, AirdentifyBase.Type.Beacon, bleSignal);
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "onBleSignalChanged() exception");
                                    }
                                }
                                @Override
                                public void onDistanceChanged(final Message message, final Distance distance) {
                                    try {
                                        if(message == null || message.getType() == null || !message.getType().equals("__i_beacon_id"))
                                            return;
                                        final String beaconIdString = extractBeaconId(message);
                                        // Distance updates are passed through unchanged, keyed by
                                        // the same "major:minor" string.
                                        nearbySubscription.onDistanceChanged(beaconIdString, AirdentifyBase.Type.Beacon, distance);
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "onDistanceChanged() exception");
                                    }
                                }
                            };
                            final MessageFilter messageFilter = builder.build();
                            final SubscribeOptions options =
                                    new SubscribeOptions.Builder()
                                            .setStrategy(Strategy.BLE_ONLY).setFilter(messageFilter).setCallback(new SubscribeCallback() {
                                        @Override
                                        public void onExpired() {
                                            super.onExpired();
                                            nearbySubscription.onSubscriptionExpired();
                                        }
                                    }).build();
                            // Any subscribe failure is reported as a missing permission. Clearing
                            // the listener means the next unsubscribe skips the Nearby call.
                            getMessagesClient().subscribe(foregroundMessageListener, options).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    foregroundMessageListener = null;
                                    permissionDeniedCallback.onPermissionDenied();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "error while subscribing");
                    }
                }
            });
        }
        // durationTime is already known to be positive here, so this returns true. It reflects the
        // scheduled timeout, not the outcome of the asynchronous subscribe.
        return updateExpirationHandler(durationTime);
    }
    /**
     * Gets the beacon id from the message object, defined as majorId and minorId seperated by beaconMajorMinorSeparator.
     *
     * @param message the message object
     * @return the beacon identifier string if the type of the message is a iBeacon type
     */
    private String extractBeaconId(final Message message){
        // Returns null for other message types. The listener's callers filter by type first, so
        // null does not reach NearbyCallback from them.
        String beaconIdString = null;
        if(message.getType().equals("__i_beacon_id")) {
            final IBeaconId beaconId = IBeaconId.from(message);
            beaconIdString = (beaconId.getMajor() & 0xFFFF) + beaconMajorMinorSeparator + (beaconId.getMinor() & 0xFFFF);
        }
        return beaconIdString;
    }
    /**
     * Set the timeout for the subscription.
     *
     * @param durationTime the value for the handler.
     * @return true if the expiration timeout was scheduled.
     */
    private boolean updateExpirationHandler(final long durationTime){
        // Clearing first keeps at most one pending expiration. removeCallbacksAndMessages(null)
        // empties the whole handler, which only ever receives expirationRunnable.
        clearExpirationHandler();
        if(durationTime > 0) {
            expirationHandler.postDelayed(expirationRunnable, durationTime);
            return true;
        }
        return false;
    }
    /**
     * Only reports expiry; it does not unsubscribe, so ending the scan is left to the callback's
     * owner.
     */
    private final Runnable expirationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (syncSubscription) {
                nearbySubscription.onSubscriptionExpired();
            }
        }
    };
    /**
     * Checks if the String has the right format for later usage:
     * <b>major:minor</b>
     *
     * <p>
     * e.g. <b>1:55</b>
     * @param beaconId the beaconId as string
     * @return true if the BeaconId has a correct format for a majorMinor BeaconId<br/>
     *          otherwise false
     */
    public static boolean isValidBeaconIdString(String beaconId){
        // Uses the same parsing rules as subscribe, so strings accepted here are also accepted
        // there. "1:55" gives true, "1" gives false without logging, and "1:x" gives false with a
        // warning.
        if(beaconId != null && (beaconId.contains(beaconMajorMinorSeparator))){
            try {
                Short.parseShort(beaconId.split(beaconMajorMinorSeparator)[0]);
                Short.parseShort(beaconId.split(beaconMajorMinorSeparator)[1]);
                return true;
            }catch (Exception e) {
                Log.w(TAG, e, "invalid beacon format: "+beaconId);
                return false;
            }
        }
        return false;
    }
    /**
     * Always cancels the expiration timeout first. With no listener, finished() runs synchronously
     * on the caller's thread while this lock is held. subscribe's callback then takes
     * syncSubscription again, which works because Java monitors are reentrant.
     */
    private void unsubscribe(final TaskCallback finishedTask) {
        try {
            synchronized (syncSubscription) {
                clearExpirationHandler();
                if(foregroundMessageListener != null) {
                    getMessagesClient().unsubscribe(foregroundMessageListener)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // A successful removal also stops any battery scan started by
                                    // requestBeaconBatteryValues before the caller continues.
                                    unsubscribeAirdentify();
                                    if(finishedTask != null)
                                        finishedTask.finished();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(final Exception e) {
                                    // On failure finished() is not invoked, so whatever the caller
                                    // meant to do next is dropped.
                                    foregroundMessageListener = null;
                                    permissionDeniedCallback.onPermissionDenied();
                                }
                    });
                }else{
                    unsubscribeAirdentify();
                    if(finishedTask != null)
                        finishedTask.finished();
                }
            }
        } catch(Exception e) {
            Log.w(TAG, e, "unsubscribe() failed");
        }
    }
    /**
     * Removes all pending callbacks of the expirationHandler.
     */
    public void clearExpirationHandler(){
        // Only the local timeout is cancelled; any active Nearby subscription stays registered.
        expirationHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Removes the foregroundSubscription and all its dependencies
     */
    public void dispose() {
        // Clears the listener only after a successful removal; on failure the failure handler in
        // unsubscribe clears it.
        unsubscribe(new TaskCallback() {
            @Override
            public void finished() {
                foregroundMessageListener = null;
            }
        });
    }
    public interface NearbyPermissionDeniedCallback{
        public void onPermissionDenied();
    }
    /**
     * Every id passed to these methods is a "major:minor" string with unsigned values, built as in
     * onFound.
     */
    public interface NearbyCallback{
        public void onAirdentifyDiscovered(String airdentifyId, String airdentifyUid, AirdentifyBase.Type airdentifyType);
        public void onAirdentifyLost(String airdentifyId, AirdentifyBase.Type airdentifyType);
        public void onBleSignalChanged(String airdentifyId, AirdentifyBase.Type airdentifyType, BleSignal bleSignal);
        public void onDistanceChanged(String airdentifyId, AirdentifyBase.Type airdentifyType, Distance distance);
        public void onSubscriptionExpired();
    }

    /**
     * Just a generic callback for asynchronous operations
     */
    private interface TaskCallback {
        public void finished();
    }

    //<editor-fold desc="BeaconBatteryStatus">
    private static final Object syncBleManager = new Object();
    /**
     * Static, so one BleManager is shared by all instances. When tryGet returns null, creation is
     * retried on each later getBleManager call.
     */
    private static com.renrivo.android.utilities.ble.BleManager bleManager = null;
    /**
     * BleManager needs a subscription object to start scanning. The callbacks do nothing because
     * results are read by polling getCurrentDevices after the delay.
     */
    private final AirdentifySubscription airdentifySubscription = new AirdentifySubscription() {
        @Override
        public void onAirdentifyDiscovered(String s, int i, AirdentifyBase.Type type) {
            // No functionality needed
        }
        @Override
        public void onAirdentifyLost(String s, AirdentifyBase.Type type) {
            // No functionality needed
        }
        @Override
        public void onAirdentifyUpdated(String s, int i, AirdentifyBase.Type type, Integer integer) {
            // No functionality needed
        }
        @Override
        public void onAirdentifyListUpdated(Airdentify[] airdentifies) {
            // No functionality needed
        }
        @Override
        public void onError(String messageId, boolean immediate, boolean retryPossible) {
            // No functionality needed
        }
    };
    private static final Object syncLastBeaconStatusRequest = new Object();
    /**
     * Shared by all instances for rate limiting; 0 means no request has been made yet.
     */
    private static long lastBeaconStatusRequest = 0;
    private final Handler requestBeaconBatterValuesHandler = new Handler();

    /**
     * Subscribe to and unsubscribe from airdentify devices to get the remaining battery of
     * the connected beacon devices.<br>
     * This method is not very battery friendly, so use this wisely!
     *
     * @param recordingDelay  the duration how long the scan for devices should be running
     * @param requestInterval the duration need to pass to repeat the scan.
     */
    public void requestBeaconBatteryValues(int recordingDelay, int requestInterval) {
        // A non-positive scan duration or an unavailable BleManager skips the request without
        // touching the rate-limit timestamp.
        if (recordingDelay <= 0) return;
        if (getBleManager() == null) return;
        synchronized (syncLastBeaconStatusRequest) {
            // The request goes ahead only if isTimeout accepts the interval since the last
            // request. The timestamp is set before scanning, so calls arriving during that window
            // are rejected.
            if (!StaticMethods.isTimeout(lastBeaconStatusRequest, requestInterval))
                return;
            lastBeaconStatusRequest = System.currentTimeMillis();
        }
        try {
            // Drops any earlier airdentify subscription, so only one scan runs at a time.
            unsubscribeAirdentify();
            Log.d(TAG, "subscribeAirdentify for: " + recordingDelay);
            getBleManager().subscribeAirdentify(airdentifySubscription, true, AirdentifyBase.Type.Beacon.getFlag());
            // Cancels a pending readout from an earlier request, so only the newest one runs.
            requestBeaconBatterValuesHandler.removeCallbacksAndMessages(null);
            requestBeaconBatterValuesHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads whatever beacons the scan collected during recordingDelay
                        // milliseconds.
                        final Airdentify[] devices = getBleManager().getCurrentDevices(AirdentifyBase.Type.Beacon.getFlag());
                        if (devices != null && devices.length > 0) {
                            for (int i = 0; i < devices.length; i++) {
                                Airdentify airdentify = devices[i];
                                if (airdentify != null && airdentify.getType() == AirdentifyBase.Type.Beacon) {
                                    boolean batteryLow = false;
                                    final Integer battery = airdentify.getBattery();
                                    final String id = airdentify.getId();
                                    final String uid = airdentify.getUid();
                                    final String os = airdentify.getOs();
                                    final Integer txPower = airdentify.getTxPower();

                                    final LogData logData = new LogData();
                                    logData.add("beacon_id", id);
                                    logData.add("beacon_uid", uid);
                                    logData.add("beacon_os", os);
                                    logData.add("beacon_txPower", txPower);
                                    logData.add("custom_text", id);
                                    if (battery != null) {
                                        logData.add("custom_number", battery);
                                        // A battery of 30 or less is logged as a warning. For
                                        // example, 30 gives a warning and 31 gives info. A null
                                        // battery is logged as info without custom_number.
                                        batteryLow = battery <= 30;
                                    }
                                    if(batteryLow) {
                                        Log.w(TAG, "beacon_status", logData);
                                    }else{
                                        Log.i(TAG, "beacon_status", logData);
                                    }
                                }
                            }
                        } else
                            lastBeaconStatusRequest = System.currentTimeMillis();
                    } catch (Exception e) {
                        Log.w(TAG, e, "failed to get airdentify data");
                    }finally {
                        // Runs even on failure, so the scan lasts only for recordingDelay.
                        unsubscribeAirdentify();
                    }
                }
            }, recordingDelay);
        } catch (Exception e) {
            Log.w(TAG, e, "requestBeaconBatteryValues failed");
            // If starting the scan throws, it is stopped right away, so no subscription stays open
            // without a readout.
            unsubscribeAirdentify();
        }
    }

    public void unsubscribeAirdentify() {
        try {
            Log.d(TAG, "unsubscribeAirdentify");
            // Calls getBleManager again, so a manager that was missing earlier may be created
            // here.
            if (getBleManager() != null)
                getBleManager().unsubscribeAirdentify(airdentifySubscription, true);
        } catch (Exception e) {
            Log.w(TAG, e, "unsubscribeAirdentify failed");
        }
    }

    private com.renrivo.android.utilities.ble.BleManager getBleManager(){
        synchronized (syncBleManager) {
            if (bleManager == null) {
                // Uses the application context from SlitteApp, so the static manager does not
                // depend on this instance's context.
                bleManager = com.renrivo.android.utilities.ble.BleManager.tryGet(SlitteApp.Companion.getAppContext(), null);
            }
            if(bleManager == null)
                Log.w(TAG, "failed to init bleManager");
        }
        return bleManager;
    }
    //</editor-fold>
}
