/*
 * Runs BLE scanning as a Handler loop. Each pass waits while the adapter is off, is being
 * re-enabled or is busy with a GATT connection, then restarts the platform scan for one period,
 * pauses and reposts itself. startScan, stopScan and the loop share an execution id that cancels
 * stale passes, and a second handler ends scanning after the total duration. Results are
 * deduplicated by address per period, given a distance estimate and sent to the client callback. A
 * scan failure turns the adapter off and waits up to 10 s for a re-enable notice.
 */
package com.Renrivo.labs.blescanner;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.util.Log;

import com.Renrivo.labs.blescanner.enums.BleIntentType;
import com.Renrivo.labs.blescanner.interfaces.BleReEnableAdapterCallback;
import com.Renrivo.labs.blescanner.log.LogService;

import java.util.ArrayList;
import java.util.List;

class BleScanner {
    private String TAG = "BleScanner";

    private final BleClient bleClient;
    private BleScanSettings mBleScanSettings;
    private BluetoothLeScanner btScanner;
    /**
     * Handlers made with the no-argument constructor bind to the creating thread's Looper, so the
     * scanner must be constructed on a thread that has one.
     */
    private final Handler repeatingBLEScanHandler = new Handler();
    private final Handler totalScanDurationHandler = new Handler();
    private final Handler reenablingBluetoothHandler = new Handler();
    
    /**
     * Works as a cancellation token: stopScan increments it, and each loop pass exits when its
     * captured copy no longer matches.
     */
    private int executionIdCount;
    private long lastLogReceivedData = 0;
    /**
     * Holds the devices seen in the current scan period. It is cleared at the start of every
     * period, so each device is reported again once per period.
     */
    private final List<BleDevice> lastFoundDevices;

    private boolean isScanning = false;
    private boolean isReEnablingBluetooth;
    private static final Object syncScanResult = new Object();

    private ScanCallback bleScanCallback =
        new ScanCallback() {

          public void onScanResult(int callbackType, ScanResult result) {
              handleOnScanResult(callbackType, result);
          }
  
          public void onBatchScanResults(List<ScanResult> results) {
              LogService.addInfoToLogs(TAG, "onBatchScanResults: " + results.size());
              for (ScanResult sr : results) {
                  handleOnScanResult(0, sr);
              }
          }

          // The adapter re-enable is triggered before SCAN_ERROR is sent. While it is in progress,
          // the loop keeps waiting in 2000 ms steps.
          public void onScanFailed(int errorCode) {
              LogService.addInfoToLogs(TAG, "onScanFailed. errorCode: " + errorCode);
              reEnableBluetoothAdapter();
              bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_ERROR, null);
          }
      };

    BleScanner(BleClient bleClient) {
        this.bleClient = bleClient;
        this.lastFoundDevices = new ArrayList<>();
        mBleScanSettings = new BleScanSettings.Builder().build();
    }

    BleScanSettings getSettings() {
        return mBleScanSettings;
    }

    void startScan(BleScanSettings bleScanSettings) {
        if (bleScanSettings != null) {
            this.mBleScanSettings = bleScanSettings;
        }

        if (bleClient.getBleCore().getBtAdapter() == null) {
            bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_ERROR, null);
            return;
        }

        // stopScan runs first and increments executionIdCount, so any loop from an earlier start
        // exits and the id captured next is the fresh one.
        stopScan();

        final int executionId = executionIdCount;
        Runnable repeatingScanRunnable = new Runnable() {

            public void run() {
                if (executionId != executionIdCount) {
                    LogService.addWarningToLogs(TAG, "canceled execution (0) executionId: " + executionId);
                    return;
                }

                // Retries every 2000 ms while the adapter is off or a re-enable is pending,
                // without reporting an error.
                if (!bleClient.getBleCore().getBtAdapter().isEnabled() || isReEnablingBluetooth) {
                    repeatingBLEScanHandler.postDelayed(this, 2000);
                    return;
                }

                // Scanning waits in 1000 ms steps while a GATT connection is being made or held.
                if (bleClient.getBleConnection().isConnectingOrConnectedToGattServer() || bleClient.getBleConnection().getCurrentGatt() != null) {
                    repeatingBLEScanHandler.postDelayed(this, 1000);
                    return;
                }

                // The scanner is fetched lazily and kept until stopScan clears it. If the adapter
                // still gives none, SCAN_ERROR is sent on every retry.
                if (btScanner == null) {
                    btScanner = bleClient.getBleCore().getBtAdapter().getBluetoothLeScanner();
                }
                if (btScanner == null) {
                    bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_ERROR, null);
                    repeatingBLEScanHandler.postDelayed(this, 1000);
                    return;
                }
                try {
                    // start new scan period
                    if (isScanning) {
                        innerStopScan(1);
                        bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_PERIOD, null);
                    }
                    else {
                        isScanning = true;
                        bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_STARTED, null);
                    }
                    lastFoundDevices.clear(); // clear past founded devices
                    // Settings are read here every period, so changes made through setSettings
                    // take effect at the next period without a restart.
                    btScanner.startScan(mBleScanSettings.getScanFilterList(), mBleScanSettings.getScanSettings(), bleScanCallback);
                }
                catch (Exception e) {
                    LogService.addErrorToLogs(TAG, "error in start scan.", e.getMessage());
                }

                Util.sleep(mBleScanSettings.getScanningPeriodMs());

                // Checked again after the period wait, so a stopScan made during the wait ends the
                // loop before anything is rescheduled.
                if (executionId != executionIdCount) {
                    LogService.addWarningToLogs(TAG, "canceled execution (2) process id: " + executionId);
                    return;
                }

                // end the scan period unless a connection is in progress, then schedule the next period
                if (!bleClient.getBleConnection().isConnectingOrConnectedToGattServer()) {
                    // If a connection began during the period, the scan is left running here until
                    // a later pass, after the connection ends, stops and restarts it.
                    innerStopScan(2);
                }
                repeatingBLEScanHandler.postDelayed(this, mBleScanSettings.getScanningPauseMs());
            }
        };
        repeatingBLEScanHandler.postDelayed(repeatingScanRunnable, 0);
        activateTotalScanDuration();
        LogService.addInfoToLogs(TAG, "start scanning");
    }

    void activateTotalScanDuration() {
        // Only positive durations schedule a stop; the default 0 lets the loop run until stopScan.
        // An earlier timer is removed first, so 60000 ms stops scanning 60 s after the latest
        // start.
        if (mBleScanSettings.getTotalScanDurationMs() > 0) {
            totalScanDurationHandler.removeCallbacksAndMessages(null);
            totalScanDurationHandler.postDelayed(new Runnable() {
                public void run() {
                    LogService.addInfoToLogs(TAG, "stop scan because scan duration reached after " + mBleScanSettings.getTotalScanDurationMs() + " ms");
                    stopScan();
                }
            }, mBleScanSettings.getTotalScanDurationMs());
        }
    }

    /**
     * Swaps settings without restarting. The running loop picks them up at its next period, but
     * the total-duration timer is only set again by activateTotalScanDuration.
     */
    void setSettings(BleScanSettings bleScanSettings) {
        if (bleScanSettings != null) {
            this.mBleScanSettings = bleScanSettings;
        }
    }

    void stopScan() {
        executionIdCount++;
        // Marks the service as not running and clears both handlers even when no scan is active.
        // The early return below only skips the platform stop and the SCAN_STOPPED event.
        bleClient.getService().setRunning(false);
        totalScanDurationHandler.removeCallbacksAndMessages(null);
        repeatingBLEScanHandler.removeCallbacksAndMessages(null);
        if (!isScanning) {
            return;
        }
        isScanning = false;
        innerStopScan(5);
        bleClient.getBleCallback().onUpdate(BleIntentType.SCAN_STOPPED, null);
        deleteBleScanInstance();
        LogService.addInfoToLogs(TAG, "scanning stopped (1).");
    }

    void innerStopScan(int i) {
        if (btScanner == null) {
            LogService.addWarningToLogs(TAG, "stopScan failed, btScanner is null");
            return;
        }
        // Exceptions from the platform stop are logged rather than thrown, so the loop and
        // stopScan carry on.
        try {
          btScanner.stopScan(bleScanCallback);
        }
        catch (Exception e) {
            LogService.addErrorToLogs(TAG, "stopScan failed", e.getMessage());
        }
    }

    public void reEnableBluetoothAdapter() {
        // A second failure while a re-enable is pending is ignored, and an adapter that is already
        // off is left alone.
        if (isReEnablingBluetooth) {
            return;
        }
        if (!bleClient.getBleCore().getBtAdapter().isEnabled()){
            LogService.addWarningToLogs(TAG, "reEnabling bluetooth not executed because bt is already disabled...");
            return;
        }
        isReEnablingBluetooth = true;
        reenablingBluetoothHandler.removeCallbacksAndMessages(null);
        // If no re-enable notice arrives within 10000 ms, the flag and the callback are cleared so
        // the scan loop stops waiting.
        reenablingBluetoothHandler.postDelayed(new Runnable() {
            public void run() {
                LogService.addInfoToLogs(TAG, "reEnableBluetoothAdapter, not reenabled after 10000ms...");
                bleClient.getBleCore().setReEnableBluetoothCallback(null);
                isReEnablingBluetooth = false;
            }
        }, 10000);

        // The callback is registered before disableBluetooth is called, so it is in place when the
        // adapter change begins.
        bleClient.getBleCore().setReEnableBluetoothCallback(new BleReEnableAdapterCallback() {
            public void onReEnabled() {
                reenablingBluetoothHandler.removeCallbacksAndMessages(null);
                isReEnablingBluetooth = false;
                bleClient.getBleCore().setReEnableBluetoothCallback(null);
            }
        });
        bleClient.getBleCore().disableBluetooth();
    }
  
    private void handleOnScanResult(int callbackType, ScanResult result) {
         synchronized (syncScanResult) {
             BleDevice device = new BleDevice(result);

             // Devices already seen this period are dropped. A device without an address never
             // matches, so it is always added and reported.
             if (existsInFoundedDevices(device)) {
                 return;
             }
             lastFoundDevices.add(device);

             int powerLevel = device.getTxPowerLevel();
             // Maps four specific reported tx power values to fixed replacements; any other value
             // is used unchanged.
             switch (powerLevel) {
                 case -7: powerLevel = -71; break;
                 case -15: powerLevel = -80; break;
                 case -21: powerLevel = -86; break;
                 case 1: powerLevel = -64; break;
                 default: break;
             }
 
             double distance = getDistance(result.getRssi(), powerLevel);
             distance = (Math.round(distance*100.0)/100.0);
 
             String logMessage = "BLE  name: " + result.getDevice().getName() + " rssi: " + result.getRssi() + " dis: " + distance + " pow: " + powerLevel + "\n";
             Log.d(TAG, logMessage);
 
             bleClient.getBleCallback().onUpdate(BleIntentType.DEVICE_FOUND, device);
             LogService.addInfoToLogs(TAG, "DEVICE_FOUND: " + device.toString());
 
             if (System.currentTimeMillis() - lastLogReceivedData > 1000) {
                 lastLogReceivedData = System.currentTimeMillis();
             }
         }
    }

    private boolean existsInFoundedDevices(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getAddress() == null) {
            return false;
        }

        for (BleDevice currentDevice : lastFoundDevices) {
            // Stored entries without a device or an address are skipped, and addresses are
            // compared case-insensitively.
            if (currentDevice == null || currentDevice.getDevice() == null || currentDevice.getDevice().getAddress() == null) {
                continue;
            }

            if (currentDevice.getDevice().getAddress().toLowerCase().equals(bleDevice.getAddress().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    double getDistance(int rssi, int txPower) {
        if (rssi == 0) {
            return -1.0;
        }

        // For example, rssi -60 with txPower -71 gives a ratio of 0.845, and 0.845^10 ≈ 0.19. Rssi
        // -80 with txPower -71 gives a ratio of 1.127, so 0.89976 × 1.127^7.7095 + 0.111 ≈ 2.37. A
        // txPower of 0 makes the ratio -Infinity for a negative rssi, and the first branch then
        // returns Infinity.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            double accuracy =  (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }
    }
    
    void deleteBleScanInstance() {
        btScanner = null;
    }
}
