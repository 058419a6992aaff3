/*
 * Wraps a BluetoothConnectorOld in a lazily created instance with the same delayed scan start as
 * BluetoothManager, but without result callbacks. Stopping a scan also disconnects the current
 * device. enableBluetooth launches the system enable request with no API-level check and stores no
 * callback. Bluetooth error events delivered through Otto stop the scan.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import com.Renrivo.android.bluetooth.BluetoothConnectorOld;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.slitte.SlitteApp;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;

public class BluetoothManagerOld {

    private static final String TAG = BluetoothManagerOld.class.getName();
    private static BluetoothManagerOld INSTANCE = null;
    private BluetoothConnectorOld m_blConnector;
    private boolean m_isActive = false;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static BluetoothManagerOld getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothManagerOld();
        }
        return INSTANCE;
    }

    private BluetoothManagerOld() {
        m_blConnector = new BluetoothConnectorOld();
    }

    /**
     * The active flag is set at once, while the connector scan starts 500 ms later on the calling
     * thread's Looper.
     */
    public void startScan() {
        m_isActive = true;
        BeaconHandler.getInstance().stop();
        // Timer to delay scan
        new Handler().postDelayed(new Runnable() {
            public void run() {
                m_blConnector.startScan(SlitteApp.Companion.getAppContext());
            }
        }, 500);
    }

    public void disconnectFromDevice() {
        m_blConnector.disconnectFromDevice();
    }

    /**
     * Disconnects before stopping the scan, so any open connection ends along with scanning.
     */
    public void stopScan() {
        Log.v(TAG, "stopScan");
        m_isActive = false;
        m_blConnector.disconnectFromDevice();
        m_blConnector.stopScan(SlitteApp.Companion.getAppContext());
        BeaconHandler.getInstance().stop();
    }

    public void connect(String address, String serviceUuid, String key) {
        m_blConnector.connectToDevice(address, serviceUuid, key);
    }

    public void write(String message) {
        m_blConnector.writeToDevice(message);
    }

    public boolean isActive() {
        return m_isActive;
    }

    /**
     * Has no API-level check and is used by BluetoothManager.executeNativeBluetoothEnableCallback;
     * returns false only when no adapter exists or it is off.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();

        if (blAdapter != null) {
            return blAdapter.isEnabled();
        }

        return false;
    }

    public void enableBluetooth(final Activity activity) {
        BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blAdapter != null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result reaches the activity's onActivityResult with request code 16, the same
            // code BluetoothManager uses.
            activity.startActivityForResult(enableBtIntent, 16);
        }
    }

    @Subscribe
    public void onBluetootErrorEvent(OnBluetoothErrorEvent pEvent) {
        stopScan();
    }
}
