/*
 * Public static entry point for apps. Each scanning, connection, data and lifecycle call is passed
 * unchanged to the package-private BleService, and the permission helpers are passed to
 * BlePermission. setContext has to be called before the service commands, because it stores the
 * context and builds the intent used to start and stop the service. Results come back through the
 * callbacks passed in or through the broadcasts that BleService sends.
 */
package com.Renrivo.labs.blescanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.Renrivo.labs.blescanner.interfaces.BleConnectionCallback;
import com.Renrivo.labs.blescanner.interfaces.BleWriteDataCallback;
import com.Renrivo.labs.blescanner.interfaces.GetServiceStateCallback;
import com.Renrivo.labs.blescanner.log.LogServiceConfig;

public class BleServiceInterface {


    /**
     * Must come before startScan and destroyService, which use the intent built from this context.
     */
    public static void setContext(Context context){
        BleService.setContext(context);
    }

    public static Context getContext(){
        return BleClient.getContext();
    }


    public static void startScan(BleScanSettings settings){
        BleService.startScan(settings);
    }

    public static void stopScan(){
        BleService.stopScan();
    }

    public static void connect(final BleDevice bleDevice, final BleConnectionCallback connectionCallback){
        BleService.connect(bleDevice, connectionCallback);
    }

    public static void sendData(BleDevice bleDevice, ParcelUuid charcteristicUUID, String data, BleWriteDataCallback writeDataCallback){
        // The text is encoded with the platform default charset before sending.
        sendData(bleDevice, charcteristicUUID, data.getBytes(), writeDataCallback);
    }

    public static void sendData(final BleDevice bleDevice, final ParcelUuid characteristicUUID, final byte[] data, final BleWriteDataCallback writeDataCallback){
        BleService.sendData(bleDevice, characteristicUUID, data, writeDataCallback);
    }

    public static void disconnect(final BleConnectionCallback connectionCallback){
        BleService.disconnect(connectionCallback);
    }

    /**
     * Registers the receiver and also binds the service, creating it if needed.
     */
    public static void registerBleReceiver(BroadcastReceiver receiver, IntentFilter filter){
        BleService.registerBleReceiver(receiver, filter);
    }

    /**
     * Passes logConfig to internal LogService and enables this LogService..
     * @param logConfig
     */
    public static void enableLogService(LogServiceConfig logConfig){
        BleService.enableLogService(logConfig);
    }


    /**
     * Unbinds and stops the service; a later command binds and creates it again.
     */
    public static void destroyService(){
        BleService.destroyService();
    }

    public static void getServiceState(final GetServiceStateCallback getServiceStateCallback){
        BleService.getServiceState(getServiceStateCallback);
    }



    public static String[] getRequiredPermissions(){
        return BlePermission.getRequiredPermissions();
    }

    public static boolean allPermissionGranted(){
        return BlePermission.allPermissionGranted();
    }


    public static boolean requestPermissions(Activity context){
        return BlePermission.requestPermissions(context);
    }

    public static boolean isBleClientPermissionResult(int requestCode){
        return BlePermission.isBleClientPermissionResult(requestCode);
    }

}
