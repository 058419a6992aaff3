/*
 * Scans for classic Bluetooth devices and manages one connection to a found device. startScan()
 * checks that an adapter exists and is enabled, posting an error event otherwise. It then
 * registers a receiver and starts discovery; each found device is cached by address and announced
 * on the event bus as a Device. connectToDevice() looks only in that cache, so the device must
 * have been found by a scan on this instance. It then starts a BluetoothConnectThread, which
 * writeToDevice() and disconnectFromDevice() use afterwards.
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothConnectorOld {

    /**
     * Set only by startScan(). Because m_devices fills only after a scan has started, a cache hit
     * in connectToDevice() means this is already non-null there.
     */
    private BluetoothAdapter m_BluetoothAdapter;
    private BluetoothConnectThread m_connectThread;

    /**
     * Keyed by MAC address; finding a device again replaces its entry, and entries are never
     * removed.
     */
    private HashMap<String, BluetoothDevice> m_devices = new HashMap<>();

    // Create a BroadcastReceiver for ACTION_FOUND.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                m_devices.put(device.getAddress(), device);

                ArrayList<String> uuids = null;

                // uuids stays null, not empty, when the device reports no service UUIDs.
                if (device.getUuids() != null && device.getUuids().length > 0) {
                    uuids = new ArrayList<>();
                    for (int i = 0; i < device.getUuids().length; i++) {
                        uuids.add(device.getUuids()[i].getUuid().toString());
                    }
                }

                EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(device.getName(), device.getAddress(), uuids, device.getBluetoothClass().getDeviceClass(), false, false)));
            }
        }
    };

    public void startScan(Context context) {
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BluetoothAdapter == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_AVAILABLE));
        } else {
            // Bluetooth is not enabled
            if (!m_BluetoothAdapter.isEnabled()) {
                EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_ENABLED));
            } else {
                // Register the BroadcastReceiver
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // Each startScan() registers the receiver again, while stopScan() unregisters it
                // once.
                context.registerReceiver(mReceiver, filter);

                m_BluetoothAdapter.startDiscovery();
            }
        }
    }

    public void stopScan(Context context) {
        if (m_BluetoothAdapter != null) {
            if (m_BluetoothAdapter.isDiscovering()) {
                m_BluetoothAdapter.cancelDiscovery();
            }
            try {
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void connectToDevice(String address, String uuid, String heartbeat) {
        BluetoothDevice bluetoothDevice = m_devices.get(address);

        if (bluetoothDevice == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
            return;
        }

        if (uuid == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.UUID_NULL));
            return;
        }

        // Check, if thread already exists
        if (m_connectThread != null && m_connectThread.isAlive()) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECTION_ALREADY_ESTABLISHED));
        } else {
            m_BluetoothAdapter.cancelDiscovery();

            // Create new thread
            m_connectThread = new BluetoothConnectThread(bluetoothDevice, UUID.fromString(uuid), heartbeat, null);
            m_connectThread.start();
        }
    }

    public void writeToDevice(String message) {
        if (m_connectThread != null) {
            // The write runs on the caller's thread, not on the connection thread.
            m_connectThread.write(message);
        }
    }

    public void disconnectFromDevice() {
        if (m_connectThread != null) {
            m_connectThread.cancel();
            // Clearing the field makes later writeToDevice() calls do nothing until the next
            // connect.
            m_connectThread = null;
        }
    }
}
