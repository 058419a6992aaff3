/*
 * Runs one process-wide client that builds a BLE scanner, a connection and a core helper, and
 * gives each of them this client. The components report through one shared callback, which turns
 * each update into a broadcast intent sent with the static context. getInstance(Context,
 * BleService) must run first, because it stores that context and creates the components. Writes
 * are handed to a command queue and passed to the connection only when the queue calls
 * onCommandReady. destroy stops scanning, tears down the GATT connection and clears the instance,
 * so the next getInstance builds a fresh client.
 */
package com.Renrivo.labs.blescanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Renrivo.labs.blescanner.enums.BleIntentType;
import com.Renrivo.labs.blescanner.enums.BleSendResultType;
import com.Renrivo.labs.blescanner.interfaces.BleCallback;
import com.Renrivo.labs.blescanner.interfaces.BleCommandQueueCallback;
import com.Renrivo.labs.blescanner.interfaces.BleConnectionCallback;
import com.Renrivo.labs.blescanner.interfaces.BleWriteDataCallback;
import com.Renrivo.labs.blescanner.log.LogService;

import java.util.UUID;

class BleClient {

    /**
     * Shared by both getInstance overloads; it is null until the first getInstance(Context,
     * BleService) and again after destroy.
     */
    private static BleClient mBleClient = null;
    /**
     * Every broadcast is sent with this context, so it must be set, by the first getInstance or by
     * setContext, before any update is sent.
     */
    private static Context mContext = null;
    private static String TAG = "BleClient";

    private BleService bleService;
    private BleCore bleCore;
    private BleScanner bleScanner;
    private BleConnection bleConnection;
    private BleCallback bleCallback;
    private final BleCommandQueue bleCommandQueue;

    private BleClient(BleService bleService) {
        this.bleService = bleService;

        this.bleCallback = new BleCallback() { // * callback for results from scanner, connection etc.

            @Override
            public void onUpdate(BleIntentType bleUpdate, BleDevice bleDevice) { // * send update as broadcast
                Log.i(TAG, "onUpdate, type: " + (bleUpdate != null ? bleUpdate.name() : "")
                        + ", device = " + (bleDevice != null ? bleDevice.toString() : ""));

                // The intent action comes from the update type. Device extras are added only when
                // a device is given, so an update without a device broadcasts just the action.
                Intent intent = new Intent(bleUpdate.getIntentName());
                if (bleDevice != null) {

                    intent.putExtra(BleDevice.INTENT_EXTRA_BTDEVICE, bleDevice.getBtDevice());

                    // Only the first advertised service UUID is sent, as a string; a device with
                    // no service UUIDs leaves this extra out.
                    if (bleDevice.getServiceUuids().size() > 0) {
                        intent.putExtra(BleDevice.INTENT_EXTRA_SERVICEUUID, bleDevice.getServiceUuids().get(0).toString());
                    }
                    intent.putExtra(BleDevice.INTENT_EXTRA_RSSI, bleDevice.getRssi());
                    intent.putExtra(BleDevice.INTENT_EXTRA_NAME, bleDevice.getName());
                    intent.putExtra(BleDevice.INTENT_EXTRA_ADDRESS, bleDevice.getAddress());
                    intent.putExtra(BleDevice.INTENT_EXTRA_TXPOWER, bleDevice.getTxPowerLevel());
                }

                BleClient.getContext().sendBroadcast(intent);
            }
        };

        this.bleCore = new BleCore(this);
        this.bleScanner = new BleScanner(this);
        this.bleConnection = new BleConnection(this);
        this.bleCommandQueue = new BleCommandQueue();
    }


    /**
     * Sends an intent with no extras, only the action of the given type.
     */
    static void sendSimpleBroadcast(BleIntentType bleUpdate) {
        Intent intent = new Intent(bleUpdate.getIntentName());
        BleClient.getContext().sendBroadcast(intent);
    }


    BleScanner getBleScanner() {
        return bleScanner;
    }

    BleConnection getBleConnection() {
        return bleConnection;
    }

    BleCore getBleCore() {
        return bleCore;
    }

    BleCallback getBleCallback() {
        return bleCallback;
    }

    static String[] getRequiredPermissions() {
        return BlePermission.getRequiredPermissions();
    }

    /**
     * The context and service are used only when no instance exists; later calls return the
     * existing client and ignore both arguments.
     */
    public static BleClient getInstance(Context context, BleService service) {
        if (mBleClient == null) {
            LogService.addInfoToLogs(TAG, "new instance");
            mContext = context;
            mBleClient = new BleClient(service);
        } else {
            LogService.addInfoToLogs(TAG, "using existing instance");
        }
        return mBleClient;
    }

    public BleService getService() {
        return bleService;
    }

    /**
     * Returns null before the first getInstance(Context, BleService) and after destroy.
     */
    static BleClient getInstance() {
        return mBleClient;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context mContext) {
        BleClient.mContext = mContext;
    }

    public void setSettings(BleScanSettings bleSetting) {
        bleScanner.setSettings(bleSetting);
    }

    public boolean enableBluetooth() {
        return bleCore.enableBluetooth();
    }

    public boolean disableBluetooth() {
        return bleCore.disableBluetooth();
    }

    public void startScan(BleScanSettings bleSetting) {
        bleScanner.startScan(bleSetting);
    }

    public boolean connect(BleDevice bleDevice) {
        return bleConnection.connectToGattServer(bleDevice);
    }

    /**
     * Each write is queued per call and reaches bleConnection.sendData only once the queue reports
     * it ready. The caller's callback, if not null, receives the connection's result or the
     * queue's error.
     */
    public void sendData(final BleDevice bleDevice, final UUID characteristicUUID, final byte[] data, final BleWriteDataCallback writeDataCallback) {
        this.bleCommandQueue.enqueueCommand(bleDevice, new BleCommandQueueCallback() {
            @Override
            public void onCommandReady() {
                BleClient.this.bleConnection.sendData(bleDevice, characteristicUUID, data, new BleWriteDataCallback() {

                    @Override
                    public void onSendResult(BleSendResultType bleSendResultType) {
                        // The queue is told the command has finished before the caller hears the
                        // result.
                        BleClient.this.bleCommandQueue.commandExecutionFinished();

                        if (writeDataCallback != null) {
                            writeDataCallback.onSendResult(bleSendResultType);
                        }
                    }
                });
            }

            @Override
            public void onCommandError(BleSendResultType bleSendResultType) {
                // COMMAND_QUEUE_TOO_BIG skips commandExecutionFinished, while every other error
                // calls it before the caller is told.
                if (bleSendResultType != BleSendResultType.COMMAND_QUEUE_TOO_BIG) {
                    BleClient.this.bleCommandQueue.commandExecutionFinished();
                }
                if (writeDataCallback != null) {
                    writeDataCallback.onSendResult(bleSendResultType);
                }
            }
        });
    }

    public void disconnect() {
        bleConnection.destroyCurrentGattConnection(true, true);
    }

    public void destroy() {
        this.bleScanner.stopScan();
        this.bleConnection.destroyCurrentGattConnection(true, true);
        // Only the instance is cleared; the static context stays as it was for the next client.
        mBleClient = null;
    }

    public void setConnectionCallback(BleConnectionCallback connectionCallback) {
        // A null callback is ignored, so the connection keeps whatever callback it already had.
        if (connectionCallback != null) {
            bleConnection.setConnectionCallback(connectionCallback);
        }
    }

    public void registerReceiver(final BroadcastReceiver receiver) {
        bleCore.registerReceiver(receiver);
    }

}
