package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.content.Context;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.BleCallback;

/**
 * Owner of the BLE transport objects (scanner, connection, adapter, permissions) of one device module.
 */
public class BleClient {

    private final Context context;
    private final BleCallback bleCallback;
    private final BleCore bleCore;
    private final BleScanner bleScanner;
    private final BleConnection bleConnection;
    private final BlePermission blePermission;

    public BleClient(Context context, BleCallback bleCallback) {
        this.context = context;
        this.bleCallback = bleCallback;
        // Context and callback are set first, because each part gets this while construction is
        // still running and BleCore's constructor reads getContext(). A part that called
        // getBleScanner() in its constructor would get null.
        this.blePermission = new BlePermission(this);
        this.bleCore = new BleCore(this);
        this.bleScanner = new BleScanner(this);
        this.bleConnection = new BleConnection(this);
    }

    public Context getContext() {
        return context;
    }

    public BleCallback getBleCallback() {
        return bleCallback;
    }

    public BleScanner getBleScanner() {
        return bleScanner;
    }

    public BleConnection getBleConnection() {
        return bleConnection;
    }

    public BleCore getBleCore() {
        return bleCore;
    }

    public BlePermission getBlePermission() {
        return blePermission;
    }

    public boolean connect(BleDevice bleDevice) {
        return bleConnection.connectToGattServer(bleDevice);
    }

    /**
     * Closes only the GATT connection; a running scan goes on.
     */
    public void disconnect() {
        bleConnection.destroyCurrentGattConnection();
    }

    /**
     * Stops scanning before the connection is closed. BleCore's state receiver stays registered.
     */
    public void end() {
        bleScanner.stopScan();
        bleConnection.destroyCurrentGattConnection();
    }
}
