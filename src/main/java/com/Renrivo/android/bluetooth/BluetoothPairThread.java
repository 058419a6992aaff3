package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.PairCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.lang.reflect.Method;

public class BluetoothPairThread extends Thread {

    private final BluetoothDevice mmDevice;
    private BluetoothSocket mBluetoothSocket;
    private PairCallback<Boolean> iPairDevice;

    public BluetoothPairThread(BluetoothDevice device, PairCallback<Boolean> iPairDevice) {
        mmDevice = device;
        this.iPairDevice = iPairDevice;
    }

    @Override
    public void run() {
        try {
            // Start bonding with the remote device.
            pair(mmDevice);
        } catch (Exception pairException) {
            // Unable to pair; report the error and stop the thread.
            pairException.printStackTrace();
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECT_ERROR));
            cancel();
            return;
        }
    }

    // Causes the thread to finish.
    public void cancel() {
        interrupt();
    }

    public void unpair(BluetoothDevice device) {
        try {
            // removeBond is not part of the public API, so it is called via reflection
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
        }
    }

    public void pair(BluetoothDevice device) {
        try {
            // false: the bonding did not start; its success is told by the bond state change
            if (!device.createBond() && iPairDevice != null) {
                iPairDevice.callback(false);
            }
        } catch (Exception e) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
        }
    }

    private boolean isDeviceBonded(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        } else {
            return false;
        }
    }
}
