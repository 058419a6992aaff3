/*
 * Controls the default Bluetooth adapter and reacts to its on and off broadcasts. The constructor
 * fetches the adapter and manager and registers btStateReceiver on BleClient's static context,
 * reporting a failure through BleClient's shared callback. While a re-enable callback is set, an
 * adapter that goes off is switched back on and the callback hears when it is on again; without
 * one, going off stops scanning, and both changes are reported as updates. enableBluetooth also
 * tells the scanner to delete its scan instance.
 */
package com.Renrivo.labs.blescanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.Renrivo.labs.blescanner.enums.BleIntentType;
import com.Renrivo.labs.blescanner.interfaces.BleReEnableAdapterCallback;
import com.Renrivo.labs.blescanner.log.LogService;

class BleCore {

    private BleClient bleClient;
    private BluetoothAdapter btAdapter;
    private BluetoothManager btManager;
    private BleReEnableAdapterCallback reEnableBluetoothCallback;
    private String TAG = "BleCore";

    BleCore(BleClient bleClient){
        this.bleClient = bleClient;
        // getDefaultAdapter gives null on hardware without Bluetooth, and the enable and disable
        // methods need a non-null adapter.
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            this.btManager = (BluetoothManager) BleService.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "get btManager error", e.getMessage());
        }

        try {
            BleClient.getContext().registerReceiver(this.btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "registerReceiver() btStateReceiver error", e.getMessage());
            this.bleClient.getBleCallback().onUpdate(BleIntentType.REGISTER_RECEIVER_ERROR, null);
        }
    }

    public void unregisterReceiver() {
        try {
            BleClient.getContext().unregisterReceiver(this.btStateReceiver);
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "unregisterReceiver() btStateReceiver error", e.getMessage());
            this.bleClient.getBleCallback().onUpdate(BleIntentType.UNREGISTER_RECEIVER_ERROR, null);
        }
    }

    BluetoothAdapter getBtAdapter() {
        return btAdapter;
    }

    BluetoothManager getBtManager() {
        return btManager;
    }

    /**
     * Returns true if the adapter is already on; otherwise it returns the result of enable(),
     * which only starts switching on, and the scanner is told to delete its scan instance.
     */
    boolean enableBluetooth(){

        boolean error = true;
        if(!btAdapter.isEnabled()) {
            error = btAdapter.enable();
            LogService.addInfoToLogs(TAG, "enableBluetooth..., result: " + error);

            this.bleClient.getBleScanner().deleteBleScanInstance();
        }

        return error;
    }

    /**
     * Returns true if already off, otherwise the result of disable(), which only starts switching
     * off.
     */
    boolean disableBluetooth(){

        boolean error = true;
        if(btAdapter.isEnabled()) {
            error = btAdapter.disable();
            LogService.addInfoToLogs(TAG, "disableBluetooth..., result: " + error);
        }

        return error;
    }

    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which, like the turning-on and turning-off states,
                // matches neither branch and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {

                    LogService.addInfoToLogs(TAG,  "btStateReceiver - onReceive -- BT is on");

                    if (reEnableBluetoothCallback != null) {
                        LogService.addInfoToLogs(TAG,  "reEnableBluetoothAdapter...");
                        reEnableBluetoothCallback.onReEnabled();

                    } else {
                        bleClient.getBleCallback().onUpdate(BleIntentType.BLUETOOTH_TURNED_ON, null);
                    }

                } else if (state == BluetoothAdapter.STATE_OFF) {

                    LogService.addInfoToLogs(TAG,  "btStateReceiver - onReceive -- BT is off, reEnableBluetoothCallback != null = "
                            + (reEnableBluetoothCallback != null));

                    if (reEnableBluetoothCallback != null) {

                        // *** try to re-enable bluetooth
                        enableBluetooth();
                    } else {
                        // *** stop scanning
                        bleClient.getBleScanner().stopScan();

                        bleClient.getBleCallback().onUpdate(BleIntentType.BLUETOOTH_TURNED_OFF, null);
                    }
                }
            }
        }
    };

    /**
     * Setting null returns the receiver to plain reporting.
     */
    void setReEnableBluetoothCallback(BleReEnableAdapterCallback reEnableBluetoothCallback) {
        this.reEnableBluetoothCallback = reEnableBluetoothCallback;
    }

    /**
     * The caller's receiver gets only broadcasts with this action string, on BleClient's context.
     */
    public void registerReceiver(final BroadcastReceiver receiver) {
        BleClient.getContext().registerReceiver(receiver, new IntentFilter("com.renrivo.labs.blescanner.DEVICE_FOUND"));
    }
}
