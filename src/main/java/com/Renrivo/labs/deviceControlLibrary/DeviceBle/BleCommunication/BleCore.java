package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

public class BleCore {

    private final String TAG = BaseUtil.createTag(BleCore.class);

    private final BleClient bleClient;
    private BluetoothAdapter btAdapter;
    private BluetoothManager btManager;

    BleCore(BleClient bleClient) {
        this.bleClient = bleClient;

        // A failure is logged and leaves btManager and btAdapter null; btIsOn() then returns
        // false.
        try {
            this.btManager = (BluetoothManager) bleClient.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // Falls back to the default adapter when the system service is unavailable.
            this.btAdapter = btManager != null ? btManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            LogUtil.e(TAG, e, "get btManager error");
        }

        // Registered on the client's context; it stays registered until unregisterReceiver() is
        // called.
        try {
            bleClient.getContext().registerReceiver(this.btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {
            LogUtil.e(TAG, e, "registerReceiver() btStateReceiver error");
        }
    }

    /**
     * Unregistering twice, or after a failed registration, makes the platform throw
     * IllegalArgumentException, which is logged here as a warning.
     */
    public void unregisterReceiver() {
        try {
            bleClient.getContext().unregisterReceiver(this.btStateReceiver);
        } catch (Exception e) {
            LogUtil.w(TAG, e, "unregisterReceiver() btStateReceiver error");
        }
    }

    public BluetoothAdapter getBtAdapter() {
        return btAdapter;
    }

    public BluetoothManager getBtManager() {
        return btManager;
    }

    public boolean btIsOn() {
        return btAdapter != null && btAdapter.isEnabled();
    }

    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            // -1 when the extra is missing. Like the turning-on and turning-off states, it matches
            // neither branch and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                LogUtil.i(TAG, "btStateReceiver - onReceive -- BT is on");
                // The device argument is null because the event concerns the adapter, not one
                // device.
                bleClient.getBleCallback().onUpdate(null, BleIntentType.BLUETOOTH_TURNED_ON);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                LogUtil.i(TAG, "btStateReceiver - onReceive -- BT is off");
                // Scanning stops before listeners hear that Bluetooth is off.
                bleClient.getBleScanner().stopScan();
                bleClient.getBleCallback().onUpdate(null, BleIntentType.BLUETOOTH_TURNED_OFF);
            }
        }
    };
}
