/*
 * Runs BLE scanning inside an Android service and routes most static commands through one binding
 * step. Each command hands an anonymous callback to bind(). bind() queues the callback until the
 * service connection arrives, or calls it at once when the service is already bound, and the
 * callback then acts on the bound instance's BleClient. The static bleService, the
 * pending-callback list and the bindPending flag are shared across calls. setContext must run
 * first, because bind, startScan and destroyBle use the stored context and the start/stop intent.
 * onCreate, onStartCommand and onDestroy report lifecycle events through the BleClient callback,
 * and destroyBle unbinds, stops the service and resets the state flags.
 */
package com.Renrivo.labs.blescanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.Renrivo.labs.blescanner.enums.BleErrorInfo;
import com.Renrivo.labs.blescanner.enums.BleErrorType;
import com.Renrivo.labs.blescanner.enums.BleIntentType;
import com.Renrivo.labs.blescanner.enums.BleSendResultType;
import com.Renrivo.labs.blescanner.enums.ServiceState;
import com.Renrivo.labs.blescanner.interfaces.BindServiceCallback;
import com.Renrivo.labs.blescanner.interfaces.BleConnectionCallback;
import com.Renrivo.labs.blescanner.interfaces.BleWriteDataCallback;
import com.Renrivo.labs.blescanner.interfaces.GetServiceStateCallback;
import com.Renrivo.labs.blescanner.log.LogService;
import com.Renrivo.labs.blescanner.log.LogServiceConfig;

/**
 * Service class represent an bluetooth LE (BLE) service which holds a {@link BleClient} instance
 * where a {@link BleScanner} and {@link BleCore} instance can be accessed to interact with a BLE device.
 */
public class BleService extends Service {

    private static final String TAG = "BleService";
    /**
     * Bound instance, set by onServiceConnected and cleared in destroyBle; bind() treats null as
     * not bound and starts a new binding.
     */
    private static BleService bleService;

    /**
     * Set by the first onStartCommand and cleared by destroyBle; it stops a second start from
     * launching another scan thread and makes getServiceState report STARTED.
     */
    private boolean isRunning = false;
    /**
     * Set at the end of onCreate and cleared by destroyBle; getServiceState reports CREATED when
     * this is true and isRunning is not.
     */
    private boolean isCreated = false;

    /**
     * Explicit intent for this service, built in setContext; startScan puts the scan settings on
     * it and destroyBle stops the service with it, so setContext must run before either.
     */
    private static Intent startStopIntent;

    /**
     * Callback from the most recent bind() call, overwritten on every call; onServiceDisconnected
     * reports only to it, and the already-bound path calls it directly.
     */
    private static BindServiceCallback initCallback;
    /**
     * Callbacks waiting for the service connection; guarded by its own monitor together with
     * bindPending, and emptied by takePendingCallbacks.
     */
    private static final List<BindServiceCallback> pendingCallbacks = new ArrayList<>();
    /**
     * True while a bindService request is outstanding, so concurrent bind() calls only queue their
     * callback instead of binding again.
     */
    private static boolean bindPending = false;
    private BleClient bleClient;
    /**
     * Set by enableLogService; when true, each onStartCommand starts LogService if it is not
     * already running.
     */
    private static boolean logServiceEnabled = false;

    private Binder binder;
    /**
     * The same id is passed to notify and startForeground, so both refer to one notification.
     */
    private static final int NOTIFICATION_ID = 3215;

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    class Binder extends android.os.Binder {
        /**
         * Returns the outer service so onServiceConnected can store it in the static bleService.
         */
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        // The binder has to exist before any client binds, because onBind returns this field as it
        // is.
        binder = new Binder();
        LogService.addInfoToLogs(TAG, "onCreate()");
        // The lifecycle callbacks here and in onStartCommand and onDestroy depend on this client
        // being non-null.
        bleClient = BleClient.getInstance(BleClient.getContext(), this);
        bleClient.getBleCallback().onUpdate(BleIntentType.SERVICE_CREATED, null);
        isCreated = true;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BleScanSettings bleScanSettings = null;
        try {
            // A missing intent or missing extras throws here and is caught, as is a bad parcel, so
            // the service falls back to default settings.
            bleScanSettings = intent.getExtras().getParcelable("scanSettings");
        }catch (Exception ex) {
            LogService.addErrorToLogs(TAG,  "onStartCommand, parse BleScanSettings error --> using default settings", ex.getMessage());
        }
        if(bleScanSettings == null)
            bleScanSettings = new BleScanSettings();

        // Settings are applied even when the service is already running, so a repeated start still
        // replaces them.
        bleClient.setSettings(bleScanSettings);

        if(logServiceEnabled) {
            //start logService if not yet done...
            Util.startAndCheckService(LogService.class, null);
        }

        LogService.addInfoToLogs(TAG,  "Invoke onStartCommand(), isAlreadyRunning: "+isRunning+", settings:"+bleScanSettings.toString());
        // Only the first start after creation, or after destroyBle, goes on; later starts return
        // early without starting another scan.
        if(isRunning) {
            LogService.addInfoToLogs(TAG, "Invoke onStartCommand(), already running");
            // START_REDELIVER_INTENT asks the system to recreate the service and redeliver the
            // last intent if the process is killed, so the settings come back with it.
            return Service.START_REDELIVER_INTENT;
        }else{
            isRunning = true;
        }
        // Scanning runs on its own thread so that onStartCommand, which runs on the main thread,
        // returns promptly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bleClient.startScan(null);
            }
        }).start();


        // service type 1 runs as foreground service
        if(bleScanSettings.getServiceType() == 1){
            // Pairs with startScan, which uses startForegroundService for service type 1.
            startServiceInForeground(bleScanSettings.getServiceNotification());
        }
        bleClient.getBleCallback().onUpdate(BleIntentType.SERVICE_STARTED, null);
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LogService.addInfoToLogs(TAG, "Invoke onDestroy()");
        // Tears down the client, the binding and the flags before the stop event is reported.
        destroyBle();
        bleClient.getBleCallback().onUpdate(BleIntentType.SERVICE_STOPPED, null);
        super.onDestroy();
    }


    /**
     * STARTED takes priority over CREATED, and both flags false means STOPPED; for example, after
     * onCreate and before any onStartCommand, isCreated is true and isRunning false, so CREATED is
     * returned.
     */
    private ServiceState getServiceState(){
        if(isRunning)
            return ServiceState.STARTED;
        if(isCreated)
            return ServiceState.CREATED;

        return ServiceState.STOPPED;
    }

    /**
     * If foreground service is need to start --> startForeground() with Notification is needed within 5 seconds..
     * @param serviceNofication
     */
    private void startServiceInForeground(Notification serviceNofication){
        try{
            NotificationManager manager =  (NotificationManager)this.getSystemService(this.NOTIFICATION_SERVICE);
            // Any failure in notify or startForeground is only logged, and the service then
            // continues without foreground status.
            manager.notify(NOTIFICATION_ID, serviceNofication);
            startForeground(NOTIFICATION_ID, serviceNofication);
            LogService.addInfoToLogs(TAG, "startedServiceInForeground()");
        }catch(Exception ex){
            LogService.addErrorToLogs(TAG, "startServiceInForeground() error", ex.getMessage());
        }
    }



    /**
     * Delivers the callback with the bound service. When not bound, the callback is queued and,
     * unless a binding is already pending, bindService with BIND_AUTO_CREATE is issued, which
     * creates the service if needed; onServiceConnected then empties the queue. When already
     * bound, the callback runs at once with alreadyBound true. On an exception, every queued
     * callback, or only this one if the queue is empty, receives onError with a null component
     * name.
     */
    static void bind(BindServiceCallback callback) {
        initCallback = callback;
        try {

            if(bleService == null) {
                synchronized (pendingCallbacks) {
                    if (callback != null) {
                        pendingCallbacks.add(callback);
                    }
                    if (bindPending) {
                        // Another caller's bindService is still in flight, and this callback will
                        // be served when that connection arrives.
                        return;
                    }
                    bindPending = true;
                }
                Intent bindIntent = new Intent(BleClient.getContext(), BleService.class);
                // Needs the context stored by setContext; a null context throws here and is
                // handled by the catch below.
                BleClient.getContext().bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_ALREADY_BOUNDED);
                if (initCallback != null) {
                    initCallback.onBindFinished(bleService, true);
                }
            }
        } catch (Exception ex) {
            LogService.addErrorToLogs(TAG, "bindService - Exception", ex.getMessage());
            BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_BOUNDED_ERROR);
            // Emptying the queue also resets bindPending, so the next bind() call can try again.
            List<BindServiceCallback> callbacks = takePendingCallbacks();
            if (callbacks.isEmpty() && callback != null) {
                callbacks.add(callback);
            }
            for (BindServiceCallback cb : callbacks) {
                cb.onError(null, ex);
            }
        }
    }

    /**
     * Copies and clears the queue and resets bindPending in one locked step, so each queued
     * callback is handed out once.
     */
    private static List<BindServiceCallback> takePendingCallbacks() {
        synchronized (pendingCallbacks) {
            List<BindServiceCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            bindPending = false;
            return callbacks;
        }
    }

    /**
     * Static connection object; destroyBle must pass this same instance to unbindService.
     */
    private static ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            List<BindServiceCallback> callbacks = null;
            try {
                // This is called when the connection with the service has been established, getService returns
                // the Service object that is needed to call functions on it.
                bleService = ((Binder) service).getService();
                // Emptying the queue resets bindPending; each queued callback then gets the
                // service with alreadyBound false.
                callbacks = takePendingCallbacks();
                BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_BOUNDED);
                for (BindServiceCallback cb : callbacks) {
                    cb.onBindFinished(bleService, false);
                }

            } catch (Exception ex) {
                LogService.addErrorToLogs(TAG, "onServiceConnected - Exception", ex.getMessage());
                BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_BOUNDED_ERROR);
                // If the failure happened before the queue was emptied, the queue is emptied here;
                // otherwise the list already taken gets the error.
                if (callbacks == null) {
                    callbacks = takePendingCallbacks();
                }
                for (BindServiceCallback cb : callbacks) {
                    cb.onError(null, ex);
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            LogService.addWarningToLogs(TAG, "onServiceDisconnected, arg0 = " + arg0);
            // Only the callback from the most recent bind() call is told, with a null exception;
            // bleService keeps its value here.
            if (initCallback != null) {
                initCallback.onError(arg0, null);
            }
        }
    };


    static Context getContext() {
        return BleClient.getContext();
    }

    /**
     * Must be called before any command: it stores the context in BleClient and builds the
     * start/stop intent from it.
     */
    static void setContext(Context context) {
        BleClient.setContext(context);
        startStopIntent = new Intent(BleClient.getContext(), BleService.class);
    }

    BleClient getBleClient() {
        return bleClient;
    }


    /**
     * Binds first, then either starts the service with the settings on the shared intent or, if
     * scanning is already running, swaps the settings on the live client and calls
     * activateTotalScanDuration on the scanner.
     */
    static void startScan(BleScanSettings settings){

        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                try{
                    if(!service.isRunning){
                        // The static intent is reused, so this overwrites any settings put on it
                        // by an earlier call.
                        startStopIntent.putExtra("scanSettings", settings);
                        // From Android O on, a service that has to go foreground is started with
                        // startForegroundService, which obliges onStartCommand to call
                        // startForeground.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        {
                            if(settings != null && settings.getServiceType() == 1) {
                                service.startForegroundService(startStopIntent);
                            }else {
                                service.startService(startStopIntent);
                            }
                        } else {
                            service.startService(startStopIntent);
                        }
                    }else{
                        LogService.addInfoToLogs(TAG, "ble service already started..., replace scan settings");
                        // onStartCommand does not run in this path, so the new settings are set
                        // directly on the client.
                        service.getBleClient().setSettings(settings);
                        service.getBleClient().getBleScanner().activateTotalScanDuration();
                        BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_ALREADY_STARTED);
                    }

                }catch(Exception ex){
                    LogService.addErrorToLogs(TAG, "startScan error", ex.getMessage());
                    BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_STARTED_FAILED);
                }

            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
                BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_STARTED_FAILED);
            }
        });
    }

    /**
     * Stops only the scanner; the service stays created and bound, and isRunning is not changed
     * here.
     */
    static void stopScan(){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                service.getBleClient().getBleScanner().stopScan();
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
                BleClient.sendSimpleBroadcast(BleIntentType.SERVICE_STOPPED_FAILED);
            }
        });
    }

    static void connect(final BleDevice bleDevice, final BleConnectionCallback connectionCallback){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                // The callback is installed before connecting so that events of this connection
                // reach it; it replaces any earlier one.
                service.getBleClient().setConnectionCallback(connectionCallback);
                service.getBleClient().connect(bleDevice);
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
                if(connectionCallback != null) connectionCallback.onBleError(BleErrorType.BLE_CONNECT_ERROR, BleErrorInfo.BIND_SERVICE_FAILED, ex);
            }
        });
    }


    static void sendData(BleDevice bleDevice, ParcelUuid charcteristicToUse, String data, BleWriteDataCallback callback){
        // String.getBytes() encodes with the platform default charset.
        sendData(bleDevice, charcteristicToUse, data.getBytes(), callback);
    }

    static void sendData(final BleDevice bleDevice, final ParcelUuid characteristicUUID, final byte[] data, final BleWriteDataCallback writeDataCallback){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                service.getBleClient().sendData(bleDevice, characteristicUUID.getUuid(), data, writeDataCallback);
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "sendData, bind-service onError, exception: ", ex.getMessage());
                if(writeDataCallback != null) writeDataCallback.onSendResult(BleSendResultType.BIND_SERVICE_ERROR);
            }
        });
    }

    static void disconnect(final BleConnectionCallback connectionCallback){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                // Installed before disconnecting so that the disconnect events reach this
                // callback.
                service.getBleClient().setConnectionCallback(connectionCallback);
                service.getBleClient().disconnect();
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
                if(connectionCallback != null) connectionCallback.onBleError(BleErrorType.BLE_DISCONNECT_ERROR, BleErrorInfo.BIND_SERVICE_FAILED, ex);
            }
        });
    }

    /**
     * Registers the receiver on the stored context, logging any failure, and then binds in any
     * case so that the service gets created; the bind callback does nothing.
     */
    static void registerBleReceiver(BroadcastReceiver receiver, IntentFilter filter){
        try {
            BleService.getContext().registerReceiver(receiver, filter);
        }catch(Exception ex){
            LogService.addErrorToLogs(TAG, "registerBleReceiver error", ex.getMessage());
        }
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                //Nothing to do for this command..
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
            }
        });
    }

    /**
     * The config is set before LogService starts so that it is in place from the beginning; the
     * flag makes later service starts also ensure that LogService runs.
     */
    static void enableLogService(LogServiceConfig config) {
        //start log-service
        LogService.setLogConfig(config);
        Util.startAndCheckService(LogService.class, null);
        logServiceEnabled = true;
    }

    /**
     * Binds, which may create the service, and then tears it down through destroyBle, which
     * unbinds and stops it.
     */
    static void destroyService(){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                service.destroyBle();
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
            }
        });
    }

    /**
     * The client is destroyed first. Then, only while bound, the connection is unbound, the
     * BleCore receiver is unregistered and bleService is cleared so that the next bind() binds
     * again. Finally the service is stopped and both flags are reset. A failure in the unbind or
     * stop step is logged and does not skip the later steps. Runs from both onDestroy and
     * destroyService.
     */
    void destroyBle() {
        bleClient.destroy();
        try {
            if(bleService != null) {
                BleClient.getContext().unbindService(mConnection);
                bleClient.getBleCore().unregisterReceiver();
                bleService = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "destroy, error", e);
        }

        try {
            BleService.this.stopService(startStopIntent);
        }catch (Exception ex){
            Log.e(TAG, "destroy, stopScan", ex);
        }
        isCreated = false;
        isRunning = false;
    }



    /**
     * Reports the state and the scanner's current settings; binding may create the service, so a
     * call made without any earlier start reports at least CREATED.
     */
    static void getServiceState(final GetServiceStateCallback getServiceStateCallback){
        bind(new BindServiceCallback() {
            @Override
            public void onBindFinished(BleService service, boolean alreadyBound) {
                if(getServiceStateCallback != null){
                    getServiceStateCallback.onGetServiceState(service.getServiceState(), service.getBleClient().getBleScanner().getSettings());
                }
            }

            @Override
            public void onError(ComponentName arg0, Exception ex) {
                LogService.addErrorToLogs(TAG, "executeCommand, onError, exception: ", ex.getMessage());
                if(getServiceStateCallback != null) getServiceStateCallback.onBindError(ex);
            }
        });
    }

    boolean isRunning(){
        return isRunning;
    }

    /**
     * Lets other classes in the package mark scanning as running or stopped without going through
     * onStartCommand or destroyBle.
     */
    void setRunning(boolean running){
        isRunning = running;
    }



}
