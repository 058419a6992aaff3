/*
 * Drives unlocking and online authorization of iWeech bikes over BLE through a single
 * DeviceControlApp with the iWeech module, and shows or hides a hint notification about locking
 * the bike. Commands go through executeIWeechCommand. It decides for each booking whether online
 * authorization must be requested, runs the actions, and retries failed attempts. It records each
 * finished command in a static 30-second cache of bike lock states and in a per-instance list of
 * online authorization results. That list must first be filled by updateAuthBookingList, because
 * setOnlineAuthCheck only updates entries that already exist. authorizeBookings pre-authorizes
 * stale bookings one after another from a background thread, and onBeaconLostSurely consults the
 * state cache before requesting the bike's status.
 */
package com.Renrivo.android.slitte.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.helpers.IWeechRequestHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.IWeechClient;
import com.Renrivo.android.slitte.data.model.IWeechState;
import com.Renrivo.android.slitte.data.model.IWeechStoredBookingCheckAuth;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.iweechlibrary.IWeechModule;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;

import java.util.ArrayList;
import java.util.List;

public class IWeechAutoUnlockManager
{
    // STATIC <editor-fold defaultstate="collapsed" desc="STATIC">
    private static final String TAG = IWeechAutoUnlockManager.class.getSimpleName();
    /**
     * Guards lazy creation of the singleton in getInstance.
     */
    private static final Object syncInstance = new Object();
    /**
     * Shared instance, created on the first getInstance call and never reset by this class.
     */
    private static IWeechAutoUnlockManager unlockManager = null;
    
    /**
     * Age in milliseconds (30 s) after which an entry in lastBikeStates is dropped as expired; it
     * is passed to StaticMethods.isTimeout together with a System.currentTimeMillis timestamp.
     */
    private static final int CACHE_TIMEOUT_BIKE_STATES = 30000;
    /**
     * Lock for every read and write of lastBikeStates; the list is static, so all instances and
     * threads share it.
     */
    private static final Object syncBikeStates = new Object();
    /**
     * Cache of the most recent lock state per bike name; addLastBikeState keeps at most one entry
     * per name, and both users prune expired entries before reading or writing.
     */
    private static final List<IWeechState> lastBikeStates = new ArrayList<>();

    /**
     * Channel id used from Android O onward for the lock hint.
     */
    private static final String notificationChannelId_lockHint = "eBike_lock_channel";
    /**
     * Fixed id, so showing the hint again replaces the posted notification and hiding cancels
     * exactly that one.
     */
    private static final int notificationId_lockHint = 51;
    
    /**
     * Upper bound on unlock attempts; a booking's own retry count is capped to it.
     */
    private static final int MAX_TRY_UNLOCK_COUNT = 3;
    
    /**
     * 1,800,000 ms (30 minutes): a successful online authorization stays valid this long before
     * refreshAuthCheckRequired asks for a new one.
     */
    private static final int INTERVAL_CHECK_BOOKING_AFTER_SUCCESS = 1000 * 60 * 30;
    /**
     * 300,000 ms (5 minutes): after a failed or reserved online check, no new check is requested
     * within this span.
     */
    private static final int INTERVAL_CHECK_BOOKING_AFTER_FAILURE = 1000 * 60 * 5;
    // </editor-fold>
    
    // PUBLIC <editor-fold defaultstate="collapsed" desc="PUBLIC">
    // METHODS <editor-fold defaultstate="collapsed" desc="METHODS">
    public static IWeechAutoUnlockManager getInstance(Context context)
    {
        // The context is used only by the first call, which builds the DeviceControlApp; later
        // calls ignore it and return the same instance.
        synchronized (syncInstance)
        {
            if (unlockManager == null)
                unlockManager = new IWeechAutoUnlockManager(context);
        }

        return unlockManager;
    }
    
    /**
     * Runs the unlock action sequence with retries; the callback hears only the finished command
     * or the error of the last allowed attempt.
     */
    public void unlockIWeech(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking, DeviceCommandCallback deviceCommandCallback)
    {
        int retryCount = MAX_TRY_UNLOCK_COUNT;
        // The booking's retry count is used when set and capped at MAX_TRY_UNLOCK_COUNT, so 5
        // becomes 3, 2 stays 2 and null falls back to 3. A value of 0 or below is not raised, but
        // the command still runs once, since the first error then finds no tries left.
        if (iWeechBooking.getRetryUnlockCount() != null)
            retryCount = iWeechBooking.getRetryUnlockCount();
        if (retryCount > MAX_TRY_UNLOCK_COUNT)
            retryCount = MAX_TRY_UNLOCK_COUNT;

        executeIWeechCommand(iWeechBooking,
                new DeviceAction[]{
                        new DeviceAction(300, iWeechBooking.getBleAuthKey()),
                        new DeviceAction(100, 0)
                }, retryCount,
                deviceCommandCallback);
    }

    /**
     * Same action sequence as unlockIWeech except for the second action's argument, and a single
     * attempt, so any error goes to the callback straight away.
     */
    public void checkIWeechUnlocked(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking, DeviceCommandCallback deviceCommandCallback)
    {
        executeIWeechCommand(iWeechBooking,
                new DeviceAction[]{
                        new DeviceAction(300, iWeechBooking.getBleAuthKey()),
                        new DeviceAction(100, -1)
                }, 1,
                deviceCommandCallback);
    }

    // auth-Foo
    public void authorizeBookings(final StoreIWeechBookingCall.IWeechStoredBooking[] iWeechBookings)
    {
        // Queues online authorization for every booking whose last check is stale and returns at
        // once; a null or empty array does nothing.
        if (iWeechBookings == null || iWeechBookings.length <= 0)
            return;

        final List<StoreIWeechBookingCall.IWeechStoredBooking> bookingsToAuthorize = new ArrayList<>();
        // Selecting under the lock with storeLastCheckIfNecessary set marks each chosen booking as
        // checked now, so an overlapping call within the failure interval does not pick the same
        // booking again.
        synchronized (this.syncOnlineAuthList)
        {
            for (StoreIWeechBookingCall.IWeechStoredBooking booking : iWeechBookings)
                if (booking != null && refreshAuthCheckRequired(booking, true))
                    bookingsToAuthorize.add(booking);
        }

        if (bookingsToAuthorize.size() > 0)
        {
            // Only the first booking is started on this thread; each later one is started from the
            // completion callback of the previous one, so they run strictly one at a time.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        authorizeBookings(bookingsToAuthorize, 0);
                    }
                    catch (Exception ex)
                    {
                        com.renrivo.utilities.logger.Log.w(TAG, ex, "exception in authorizeBookings");
                    }
                }
            }).start();
        }
    }
    // </editor-fold>

    // MODULE
    /**
     * Wird aufgerufen, wenn das Beacon des iweech sicher verloren ist; prüft, ob der Hinweis zum Abschließen des E-Bikes angezeigt werden muss
     */
    public void onBeaconLostSurely(String beaconLostReason, final StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking)
    {
        // Ohne bekanntes Bike wird keine Notification erstellt
        if (iWeechBooking == null || isNullOrEmpty(iWeechBooking.getBikeName()))
            return;
        
        final String bikeName = iWeechBooking.getBikeName();

        // Wurde das Bike kürzlich abgeschlossen, Hinweis ausblenden
        if (IWeechAutoUnlockManager.bikeWasLockedFewSecondsAgo(bikeName))
        {
            // A cached locked state from the last 30 seconds is enough to drop the hint without a
            // status request.
            IWeechAutoUnlockManager.hideLockBikeNotification();
        }
        else
        {
            // Otherwise the status request decides: lock mode 2 shows the hint, other or missing
            // data hides it, and a failed request shows it.
            IWeechRequestHelper.getInstance().requestIWeechStatus(iWeechBooking.getBikeName(), new IWeechRequestHelper.IWeechStatusCallback()
            {
                @Override
                public void onSuccess(IWeechClient iWeechClient)
                {
                    boolean isLocked = iWeechClient != null && iWeechClient.getData() != null && iWeechClient.getData().getLockMode() == 2;
                    
                    if (isLocked)
                        IWeechAutoUnlockManager.showLockBikeNotification(bikeName);
                    else
                        IWeechAutoUnlockManager.hideLockBikeNotification();
                }

                @Override
                public void onFailed(IWeechRequestHelper.IWeechStatusErrorCode errorCode)
                {
                    IWeechAutoUnlockManager.showLockBikeNotification(bikeName);
                }
            });
        }
    }

    
    // NOTIFICATION
    public static void showLockBikeNotification(String bikeName)
    {
        // Builds the hint and posts it under the fixed id; any exception is only logged, so
        // callers never see a failure.
        try
        {
            Notification notification = getLockBikeHintNotification(bikeName);
            NotificationManager notificationManager = (NotificationManager)SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId_lockHint, notification);
        }
        catch (Exception exception)
        {
            com.renrivo.utilities.logger.Log.w(TAG, exception, "showLockBikeNotification failed");
        }
    }

    public static void hideLockBikeNotification()
    {
        // Cancels by the fixed id; any exception is logged and swallowed.
        try
        {
            NotificationManager notificationManager = (NotificationManager)SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId_lockHint);
        }
        catch (Exception exception)
        {
            com.renrivo.utilities.logger.Log.w(TAG, exception, "hideLockBikeNotification failed");
        }
    }

    /**
     * The lint suppression covers the channel calls, which run only behind the SDK_INT check
     * below.
     */
    @SuppressLint("NewApi")
    private static Notification getLockBikeHintNotification(String bikeName)
    {
        NotificationManager notificationManager = (NotificationManager)SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // setOnlyAlertOnce keeps a repeated post under the same id from alerting again.
        Notification.Builder notificationBuilder = new Notification.Builder(SlitteApp.Companion.getAppContext())
                        .setContentTitle(SlitteApp.Companion.getAppContext().getString(R.string.iweech_lockhint_notification_title))
                        .setContentText(SlitteApp.Companion.getAppContext().getString(R.string.iweech_lockhint_notification_description))
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_chayns);
        // From Android O a notification needs a channel, so the channel is created on every build
        // and assigned to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId_lockHint,
                    SlitteApp.Companion.getAppContext().getString(R.string.iweech_lockhint_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(notificationChannel);
            
            notificationBuilder.setChannelId(notificationChannelId_lockHint);
        }
        return notificationBuilder.build();
    }
    
    
    
    // BIKES and STATES
    public static void addLastBikeState(String bikeName, DeviceProgress deviceProgress)
    {
        // Records a bike's lock state from a finished command or action so that
        // bikeWasLockedFewSecondsAgo can use it. Progress without device data, without an unlocked
        // flag, or of another progress type is ignored.
        try
        {
            if (isNullOrEmpty(bikeName) || deviceProgress.getDevice() == null || deviceProgress.getDevice().getData() == null)
                return;

            // bei Fehlern im Kommando auch nichts hinzufügen
            if (!deviceProgress.getProgressType().equals(ProgressType.ON_COMMAND_FINISHED) && !deviceProgress.getProgressType().equals(ProgressType.ON_ACTION_FINISHED))
                return;

            // The cast assumes the device data is IWeechData; any other type throws and ends in
            // the log message below.
            IWeechData iWeechData = (IWeechData)deviceProgress.getDevice().getData();
            if (iWeechData.getUnlocked() == null)
                return;

            // The local receive time is stored, so the 30-second expiry counts from when this app
            // saw the state.
            IWeechState newIWeechState = new IWeechState(bikeName, iWeechData.getUnlocked(), System.currentTimeMillis());

            synchronized (syncBikeStates)
            {
                // Expired entries are removed first; stepping i back after each removal keeps the
                // next element from being skipped.
                for (int i = 0; i < lastBikeStates.size(); i++)
                    if (lastBikeStates.get(i) != null && StaticMethods.isTimeout(lastBikeStates.get(i).getTimestampLocalTime(), CACHE_TIMEOUT_BIKE_STATES))
                    {
                        lastBikeStates.remove(i);
                        i--;
                    }

                // An entry with the same bike name is replaced in place, which keeps one entry per
                // bike; only a new name is appended.
                for (int i = 0; i < lastBikeStates.size(); i++)
                    if (lastBikeStates.get(i) != null && lastBikeStates.get(i).getVehicleId() != null && lastBikeStates.get(i).getVehicleId().equals(bikeName))
                    {
                        lastBikeStates.set(i, newIWeechState);
                        return;
                    }

                lastBikeStates.add(newIWeechState);
            }
        }
        catch (Exception ex)
        {
            com.renrivo.utilities.logger.Log.w(TAG, "parse iWeech-Data failed");
        }
    }

    /**
     * Returns true only when a non-expired cached state for this bike says it is not unlocked; a
     * missing entry, an expired entry or an empty name gives false.
     */
    public static boolean bikeWasLockedFewSecondsAgo(String bikeName)
    {
        if (isNullOrEmpty(bikeName))
            return false;
        
        synchronized (syncBikeStates)
        {
            // Pruning here as well means an expired locked state is never reported, even if no
            // state was added for a while.
            for (int i = 0; i < lastBikeStates.size(); i++)
                if (lastBikeStates.get(i) != null && StaticMethods.isTimeout(lastBikeStates.get(i).getTimestampLocalTime(), CACHE_TIMEOUT_BIKE_STATES))
                {
                    lastBikeStates.remove(i);
                    i--;
                }

            for (int i = 0; i < lastBikeStates.size(); i++)
                if (lastBikeStates.get(i) != null && lastBikeStates.get(i).getVehicleId() != null && lastBikeStates.get(i).getVehicleId().equals(bikeName))
                    return !lastBikeStates.get(i).isUnlocked();
        }
        
        return false;
    }
    // </editor-fold>
    
    // PRIVATE <editor-fold defaultstate="collapsed" desc="PRIVATE">
    private DeviceControlApp deviceControlApp = null;

    // CONSTRUCTOR <editor-fold defaultstate="collapsed" desc="CONSTRUCTOR">
    private IWeechAutoUnlockManager(Context context)
    {
        // The receiver passed here ignores data and connection changes; results arrive through the
        // per-command callbacks and the global finished callback.
        deviceControlApp = DeviceControlApp.getInstance(context, new DeviceConnectionReceiver()
        {
            @Override
            public void onDataChanged(DeviceProgress deviceProgress)
            {
            }

            @Override
            public void onConnectionStateChanged(DeviceProgress deviceProgress)
            {
            }
        });

        deviceControlApp.setGlobalCommandFinishedCallback(ChaynsBleDevicesFactory.commandFinishedCallback);

        // Registers the iWeech module, whose settings executeIWeechCommand changes before every
        // command.
        deviceControlApp.addModule(IWeechModule.getInstance(
                deviceControlApp, ChaynsBleDevicesFactory.getDefaultIWeechAppSettings(),
                ChaynsBleDevicesFactory.getDefaultDeviceCommandSettings()));
    }
    // </editor-fold>

    // HELPER <editor-fold defaultstate="collapsed" desc="HELPER">
    private void executeIWeechCommand(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking,
                                      DeviceAction[] deviceActions, final int remainingTries,
                                      final DeviceCommandCallback deviceCommandCallback)
    {
        // Runs one attempt and, on error, starts the next with one try fewer. The outer callback
        // receives only ON_COMMAND_FINISHED or the final ON_COMMAND_ERROR; other progress types
        // are not forwarded. A null booking returns without calling the callback.
        if (iWeechBooking == null)
            return;
        // Online authorization is skipped only when the booking's last online check succeeded and
        // is younger than 30 minutes; this check does not touch the stored timestamp.
        boolean preAuthorizedOnline = authAlreadyOk(iWeechBooking) && !refreshAuthCheckRequired(iWeechBooking, false);

        String onlineAuthUrl = "";
        if (!preAuthorizedOnline)
        {
            // The booking's own validation URL is used only if it is an https URL matching the
            // expected host pattern; any other or empty URL falls back to the default
            // authorization URL.
            if (!isNullOrEmpty(iWeechBooking.getValidateBookingUrl()) && iWeechBooking.getValidateBookingUrl().matches("^https:\\/\\/([^/]+)\\.tobit\\.com\\/.+"))
                onlineAuthUrl = iWeechBooking.getValidateBookingUrl();
            else
                // allgemeine/generische, chayns-weite URL zur Authentifizierung übertragen
                onlineAuthUrl = ChaynsBleDevicesFactory.getDefaultIWeechAuthUrl();
        }
        // The URL goes into the module's settings before the command is built; a pre-authorized
        // booking sets an empty URL.
        deviceControlApp.getModule(ModuleType.IWeech).getSettings().setValidateBookingUrl(onlineAuthUrl);

        // Settings anpassen (WICHTIG!)
        DeviceCommandSettings deviceCommandSettings = new DeviceCommandSettings(
                15000,
                10000,
                10000,
                5000,
                5,
                BleScanMode.LOW_LATENCY,
                BleMatchMode.AGGRESSIVE,
                5,
                !preAuthorizedOnline);

        // The last settings argument requests online authorization exactly when the booking is not
        // pre-authorized; the same decision is kept here so the callback knows whether to record a
        // new successful check.
        final boolean passedAuthAlreadyOnline = preAuthorizedOnline;
        deviceControlApp.executeCommand(
                new DeviceCommand(
                        ModuleType.IWeech,
                        IWeechBookingManager.getDeviceBooking(iWeechBooking),
                        deviceCommandSettings,
                        deviceActions), new DeviceCommandCallback()
                {
                    @Override
                    public void onProgressChanged(DeviceProgress deviceProgress)
                    {
                        try
                        {
                            com.renrivo.utilities.logger.Log.d(TAG, "onProgressChanged, progressType:" + deviceProgress.getProgressType().toString() + ", currentAction: " + deviceProgress.getCurrentAction().getType());
                            
                            // On success, a booking that needed online authorization is marked as
                            // authorized now, so commands in the next 30 minutes skip the online
                            // step; the bike state is cached before the caller is told.
                            if (deviceProgress.getProgressType() == ProgressType.ON_COMMAND_FINISHED)
                            {
                                // Wenn das Kommando erfolgreich war, dann in der Liste der letzten Bikes-States vermerken
                                if (!passedAuthAlreadyOnline)
                                    setOnlineAuthCheck(iWeechBooking, true);
                                
                                addLastBikeState(iWeechBooking.getBikeName(), deviceProgress);

                                if (deviceCommandCallback != null)
                                    deviceCommandCallback.onProgressChanged(deviceProgress);
                            }
                            else if (deviceProgress.getProgressType() == ProgressType.ON_COMMAND_ERROR)
                            {
                                // With 3 tries, the first error retries with 2 and the second with
                                // 1; the third error sees 1 - 1 = 0 and is reported.
                                boolean restartCommand = remainingTries - 1 > 0;
                                
                                // wiederholen, außer es ist ein onlineAuth gescheitert
                                if (restartCommand)
                                {
                                    DeviceException exception = deviceProgress.getDeviceException();
                                    // An UNAUTHORIZED error ends the retries regardless of the
                                    // remaining count.
                                    if (exception != null && exception.getExceptionType() != null && exception.getExceptionType() == ProgressErrorType.UNAUTHORIZED)
                                        restartCommand = false;
                                }
                                
                                // Neustart prüfen / versuchen, wenn bestehende Tries nicht ausgereizt 
                                if (restartCommand)
                                {
                                    try
                                    {
                                        // The 500 ms pause blocks the thread delivering this
                                        // progress. Each retry calls executeIWeechCommand afresh,
                                        // so the pre-authorization check and the URL are evaluated
                                        // again.
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    executeIWeechCommand(iWeechBooking, deviceActions, remainingTries - 1, deviceCommandCallback);
                                }
                                else if (deviceCommandCallback != null)
                                {
                                    deviceCommandCallback.onProgressChanged(deviceProgress);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            com.renrivo.utilities.logger.Log.w(TAG, ex, "executeIWeechCommand error");
                        }
                    }
                });
    }

    // auth-Foo
    private final Object syncOnlineAuthList = new Object();
    /**
     * Per-booking record of the last online authorization result and its time, matched by booking
     * id. Entries are added and removed only by updateAuthBookingList, and every access holds
     * syncOnlineAuthList.
     */
    private final List<IWeechStoredBookingCheckAuth> bookingOnlineAuthCheckList = new ArrayList<>();

    /**
     * Authorizes the booking at index and, once it has finished or failed, moves on to index + 1.
     * For three bookings the calls go 0, 1, 2, then 3 returns and the chain ends.
     */
    private void authorizeBookings(List<StoreIWeechBookingCall.IWeechStoredBooking> iWeechBookings, final int index)
    {
        if (index >= iWeechBookings.size())
        {
            return;
        }

        authorizeBooking(iWeechBookings.get(index), new DeviceCommandCallback()
        {
            @Override
            public void onProgressChanged(DeviceProgress deviceProgress)
            {
                if (deviceProgress.getProgressType() == ProgressType.ON_COMMAND_FINISHED ||
                        deviceProgress.getProgressType() == ProgressType.ON_COMMAND_ERROR)
                {
                    if (index < iWeechBookings.size())
                    {
                        authorizeBookings(iWeechBookings, index + 1);
                    }
                }
            }
        });
    }

    /**
     * Runs the single authorization action with one attempt, stores success or failure for the
     * booking, and then passes the final progress on; the given callback must not be null.
     */
    private void authorizeBooking(final StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking, final DeviceCommandCallback deviceCommandCallback)
    {
        executeIWeechCommand(iWeechBooking,
                new DeviceAction[]{
                        new DeviceAction(3, -1),
                },
                1, new DeviceCommandCallback()
                {
                    @Override
                    public void onProgressChanged(DeviceProgress deviceProgress)
                    {
                        // Ergebnis der Online-Authentifizierung merken
                        if (deviceProgress.getProgressType() == ProgressType.ON_COMMAND_FINISHED ||
                                deviceProgress.getProgressType() == ProgressType.ON_COMMAND_ERROR)
                        {
                            boolean success = deviceProgress.getProgressType() == ProgressType.ON_COMMAND_FINISHED;
                            setOnlineAuthCheck(iWeechBooking, success);
                            deviceCommandCallback.onProgressChanged(deviceProgress);
                        }
                    }
                });
    }

    /**
     * A null booking, an empty id or an id with no entry always needs a check. A successful check
     * stays valid for 30 minutes, and a failed one blocks rechecks for 5 minutes.
     */
    private boolean refreshAuthCheckRequired(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking, boolean storeLastCheckIfNecessary)
    {
        synchronized (syncOnlineAuthList)
        {
            if (iWeechBooking == null || isNullOrEmpty(iWeechBooking.getId()))
                return true;

            long now = TimeManager.getInstance().getUTCTime() * 1000;
            boolean refreshRequired = true;

            for (int i = 0; i < bookingOnlineAuthCheckList.size(); i++)
            {
                IWeechStoredBookingCheckAuth checkAuthBooking = bookingOnlineAuthCheckList.get(i);
                if (checkAuthBooking != null && checkAuthBooking.getId() != null && checkAuthBooking.getId().equals(iWeechBooking.getId()))
                {
                    if (checkAuthBooking.getOnlineAuthOk())
                    {
                        // zuletzt erfolgreich geprüft
                        if (now - checkAuthBooking.getLastOnlineAuthCheck() < INTERVAL_CHECK_BOOKING_AFTER_SUCCESS)
                        {
                            refreshRequired = false;
                        }
                    }
                    else
                    {
                        // zuletzt nicht erfolgreich
                        if (now - checkAuthBooking.getLastOnlineAuthCheck() < INTERVAL_CHECK_BOOKING_AFTER_FAILURE)
                        {
                            refreshRequired = false;
                        }
                    }

                    // With storeLastCheckIfNecessary the entry is marked failed at the current
                    // time, which reserves the check. For example, a success 31 minutes old
                    // returns true once; a repeat call a minute later sees a 1-minute-old failure
                    // and returns false until setOnlineAuthCheck stores the outcome or 5 minutes
                    // pass.
                    if (refreshRequired && storeLastCheckIfNecessary)
                    {
                        checkAuthBooking.setOnlineAuthOk(false);
                        checkAuthBooking.setLastOnlineAuthCheck(now);
                    }

                    return refreshRequired;
                }
            }

            // For a booking without an entry, true is returned but nothing is stored, so it is
            // selected again on every call.
            return refreshRequired;
        }
    }

    /**
     * Returns the stored result for the booking's id, or false if there is no entry; the age of
     * the result is not considered.
     */
    private boolean authAlreadyOk(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking)
    {
        synchronized (syncOnlineAuthList)
        {
            for (int i = 0; i < bookingOnlineAuthCheckList.size(); i++)
            {
                IWeechStoredBookingCheckAuth checkAuthBooking = bookingOnlineAuthCheckList.get(i);
                if (checkAuthBooking != null && checkAuthBooking.getId() != null && checkAuthBooking.getId().equals(iWeechBooking.getId()))
                {
                    return checkAuthBooking.getOnlineAuthOk();
                }
            }

            return false;
        }
    }

    /**
     * Stores the result and current time only for an existing entry; bookings not yet added by
     * updateAuthBookingList, or with a null or empty id, are silently ignored.
     */
    public void setOnlineAuthCheck(StoreIWeechBookingCall.IWeechStoredBooking iWeechBooking, boolean success)
    {
        synchronized (syncOnlineAuthList)
        {
            if (iWeechBooking == null || isNullOrEmpty(iWeechBooking.getId()))
                return;

            long now = TimeManager.getInstance().getUTCTime() * 1000;

            for (int i = 0; i < bookingOnlineAuthCheckList.size(); i++)
            {
                IWeechStoredBookingCheckAuth checkAuthBooking = bookingOnlineAuthCheckList.get(i);
                if (checkAuthBooking != null && checkAuthBooking.getId() != null && checkAuthBooking.getId().equals(iWeechBooking.getId()))
                {
                    checkAuthBooking.setOnlineAuthOk(success);
                    checkAuthBooking.setLastOnlineAuthCheck(now);
                    return;
                }
            }
        }
    }
    
    // Prüfliste mit den gespeicherten Buchungen abgleichen
    public void updateAuthBookingList(final StoreIWeechBookingCall.IWeechStoredBooking[] iWeechBookings)
    {
        // Matches the check list to the given bookings by id. A null or empty array clears it,
        // entries whose id is missing from the array are removed, and new ids get a fresh entry;
        // surviving entries keep their last result and time. For example, list {A, B} and array
        // {B, C} give {B, C} with B unchanged.
        synchronized (syncOnlineAuthList)
        {
            if (iWeechBookings == null || iWeechBookings.length <= 0)
            {
                bookingOnlineAuthCheckList.clear();
                return;
            }

            // Buchungen löschen, die nicht mehr in Buchungsliste sind
            for (int i = 0; i < bookingOnlineAuthCheckList.size(); i++)
            {
                IWeechStoredBookingCheckAuth checkAuthBooking = bookingOnlineAuthCheckList.get(i);
                boolean existsInStoredBookings = false;
                
                // An entry with a null id never matches and is therefore removed.
                if (checkAuthBooking != null && checkAuthBooking.getId() != null)
                {
                    for (StoreIWeechBookingCall.IWeechStoredBooking booking : iWeechBookings)
                    {
                        if (booking != null && booking.getId() != null && checkAuthBooking.getId().equals(booking.getId()))
                        {
                            existsInStoredBookings = true;
                            break;
                        }
                    }
                }

                if (!existsInStoredBookings)
                {
                    // Stepping i back after a removal keeps the following entry from being
                    // skipped.
                    bookingOnlineAuthCheckList.remove(i);
                    i--;
                }
            }

            // Buchungen hinzufügen, die noch nicht in der Liste sind
            for (StoreIWeechBookingCall.IWeechStoredBooking bookingToCheck : iWeechBookings)
            {
                // Bookings with a null id get no entry.
                if (bookingToCheck == null || bookingToCheck.getId() == null)
                    continue;

                boolean exists = false;
                for (int i = 0; i < bookingOnlineAuthCheckList.size(); i++)
                {
                    IWeechStoredBookingCheckAuth checkAuthBooking = bookingOnlineAuthCheckList.get(i);
                    if (checkAuthBooking != null && checkAuthBooking.getId() != null && checkAuthBooking.getId().equals(bookingToCheck.getId()))
                    {
                        exists = true;
                        break;
                    }
                }

                if (!exists)
                    bookingOnlineAuthCheckList.add(new IWeechStoredBookingCheckAuth(bookingToCheck));
            }
        }
    }
    // </editor-fold>

    private static boolean isNullOrEmpty(String string)
    {
        if (string == null || string.length() <= 0)
            return true;
        else
            return false;
    }
    // </editor-fold>
}
