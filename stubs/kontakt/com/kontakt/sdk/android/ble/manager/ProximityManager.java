// Stand-in for the Kontakt.io Android SDK (not served by any registry): the proximity scan, run on Android's BluetoothLeScanner.
package com.kontakt.sdk.android.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.exception.ScanError;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProximityManager {
    private final Context context;
    private final Configurator configurator = new Configurator();
    /** address -> {last seen, last update delivered} */
    private final Map<String, long[]> seen = new ConcurrentHashMap<>();
    private IBeaconListener iBeaconListener;
    private ScanStatusListener scanStatusListener;
    private boolean connected;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (scanStatusListener != null) {
                scanStatusListener.onScanError(new ScanError("BLE scan failed (error code: " + errorCode + ")"));
            }
        }
    };

    ProximityManager(Context context) {
        this.context = context;
    }

    public Configurator configuration() {
        return configurator;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        this.iBeaconListener = listener;
    }

    public void setScanStatusListener(ScanStatusListener listener) {
        this.scanStatusListener = listener;
    }

    public void connect(OnServiceReadyListener listener) {
        // The listener is called at once on the caller's thread, while the SDK calls back only
        // after binding its scan service.
        connected = true;
        listener.onServiceReady();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        stopScanning();
        connected = false;
    }

    public synchronized void startScanning() {
        if (scanner != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            if (scanStatusListener != null) {
                scanStatusListener.onScanError(new ScanError("Bluetooth LE scanner not available"));
            }
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(configurator.scanMode.getAndroidScanMode()).build();
        leScanner.startScan(null, settings, scanCallback);
        scanner = leScanner;
        if (scanStatusListener != null) {
            scanStatusListener.onScanStart();
        }
    }

    public synchronized void stopScanning() {
        if (scanner == null) {
            return;
        }
        scanner.stopScan(scanCallback);
        scanner = null;
        if (scanStatusListener != null) {
            scanStatusListener.onScanStop();
        }
    }

    public void restartScanning() {
        stopScanning();
        startScanning();
    }

    private void onResult(ScanResult result) {
        IBeaconDevice device = IBeaconDevice.from(result);
        if (device == null || iBeaconListener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] times = seen.get(device.getAddress());
        if (times == null || now - times[0] > configurator.activityCheck.getInactivityTimeout()) {
            seen.put(device.getAddress(), new long[]{now, now});
            iBeaconListener.onIBeaconDiscovered(device, IBeaconRegion.EVERYWHERE);
            return;
        }
        times[0] = now;
        if (now - times[1] >= configurator.updateInterval) {
            times[1] = now;
            iBeaconListener.onIBeaconsUpdated(Collections.singletonList(device), IBeaconRegion.EVERYWHERE);
        }
    }

    /** Settings of the scan. */
    public static class Configurator {
        private ScanMode scanMode = ScanMode.BALANCED;
        private long updateInterval = 3000L;
        private ActivityCheckConfiguration activityCheck = ActivityCheckConfiguration.DEFAULT;

        public Configurator scanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        /** Least time (ms) between two updates of one device. */
        public Configurator deviceUpdateCallbackInterval(long interval) {
            this.updateInterval = interval;
            return this;
        }

        public Configurator activityCheckConfiguration(ActivityCheckConfiguration configuration) {
            this.activityCheck = configuration;
            return this;
        }
    }
}
