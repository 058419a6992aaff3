/*
 * Runs BLE device discovery for a BleClient and reports progress through the client's callback.
 * startScan checks permission, the adapter and the Bluetooth state, and stops any running scan. It
 * then refuses if a GATT connection is being made; otherwise it starts the platform scan
 * (ScanCallback on API 21 and later, LeScanCallback below) and, when a total duration is set,
 * posts a main-looper timeout that stops it. Both callbacks feed handleOnScanResult, which lets
 * the client reject each record, drops repeats by MAC address and reports new or refreshed
 * devices. syncIsScanning guards the scanning flag and the timer; syncScanResult guards the
 * found-device list.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner {

    private String TAG = BaseUtil.createTag(BleScanner.class);

    private final BleClient bleClient;
    private BluetoothLeScanner btScanner;
    private BleScanSettings mBleScanSettings;
    /**
     * Changed only under syncIsScanning. It lets stopScan return early, so SCAN_STOPPED is sent
     * only once for each running scan.
     */
    private boolean isScanning = false;
    private final Object syncScanResult = new Object();
    private final Object syncIsScanning = new Object();
    /**
     * Holds the devices reported in the current scan and is used to drop repeats. It is cleared at
     * each start and guarded by syncScanResult.
     */
    private final List<BleDevice> lastFoundDevices;
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread whichever thread
     * started the scan.
     */
    private final Handler totalScanDurationHandler;

    BleScanner(BleClient pWbBleClient) {
        this.bleClient = pWbBleClient;
        lastFoundDevices = new ArrayList<>();
        totalScanDurationHandler = new Handler(Looper.getMainLooper());
        // Starts with default settings, so mBleScanSettings is never null. startScan and
        // setSettings both ignore null and keep the current value.
        mBleScanSettings = new BleScanSettings.Builder().build();
    }

    public BleScanSettings getSettings() {
        return mBleScanSettings;
    }

    /**
     * Failed checks are reported through onBleError, and the method returns without throwing. A
     * null argument reuses the settings already held.
     */
    public void startScan(
            BleScanSettings pBleScanSettings) {

        if(pBleScanSettings != null) {
            this.mBleScanSettings = pBleScanSettings;
        }

        if(!bleClient.getBlePermission().allPermissionGranted()) {
            bleClient.getBleCallback().onBleError(BleErrorType.PERMISSION_NOT_GRANTED,
                    "location permission not granted by user",  null);
            return;
        }

        if(bleClient.getBleCore().getBtAdapter() == null) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_SCAN_ERROR,
                    "ble-scan cannot be started: no btAdapter", null);
            return;
        }

        if(!bleClient.getBleCore().btIsOn()) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLUETOOTH_OFF, "", null);
            return;
        }

        // stop scanning if it is scanning
        stopScan();

        // The stopScan call just before this ends any running scan, cancels its timer and clears
        // the cached scanner. Because this check comes after it, an old scan still ends while a
        // device connect is under way, but no new scan starts.
        if(bleClient.getBleConnection().isConnectingToGattServer()) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_SCAN_ERROR,
                    "ble-scan cannot be started: already connecting to device", null);
            return;
        }

        // Starting the scan and setting the flag share the lock used by stopScan, so a timeout or
        // stop on another thread cannot run between them.
        synchronized (syncIsScanning) {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startScanApi21();
                } else {
                    startScanApi18();
                }
            }catch (Exception pE) {
                // Exceptions from the start helpers, such as a missing scanner, become
                // BLE_SCAN_ERROR, and no SCAN_STARTED is sent.
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_SCAN_ERROR,
                        pE.getMessage(), pE);
                return;
            }

            // SCAN_STARTED is sent only when the state changes from idle to scanning.
            if(!isScanning) {
                isScanning = true;
                bleClient.getBleCallback().onUpdate(null, BleIntentType.SCAN_STARTED);
            }
        }

        // now scanning started
        if(mBleScanSettings.getTotalScanDurationMs() > 0) {
            // The timer is set only for a positive duration. With 0 or a negative value the scan
            // runs until stopScan or a scan failure.
            synchronized (syncIsScanning) {
                // Clears any earlier timeout so only one is pending. With the default of 15000 ms,
                // the scan stops 15 s after this post.
                totalScanDurationHandler.removeCallbacksAndMessages(null);
                totalScanDurationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "stop scan, scan timeout reached",
                                LogUtil.createLogData("timeout after " + mBleScanSettings.
                                        getTotalScanDurationMs() + " ms"));
                        // Stopping first means the client receives SCAN_STOPPED before the
                        // BLE_SCAN_TIMEOUT error.
                        BleScanner.this.stopScan();
                        bleClient.getBleCallback().onBleError(BleErrorType.BLE_SCAN_TIMEOUT,
                                "stopped scan because scan duration reached after " +
                                        mBleScanSettings.getTotalScanDurationMs() + " ms",null);
                    }
                }, mBleScanSettings.getTotalScanDurationMs());
            }
        }
    }

    private void startScanApi21() throws Exception {
        // btScanner is cached, but every stopScan resets it to null, so a new scan fetches it from
        // the adapter again.
        if(btScanner == null) {
            btScanner = bleClient.getBleCore().getBtAdapter().getBluetoothLeScanner();
        }
        if(btScanner == null) {
            throw new Exception("ble-scan cannot be started: no btScanner");
        }
        synchronized (syncScanResult) {
            // Emptying the list means devices seen in an earlier scan are reported as found again.
            lastFoundDevices.clear();
        }
        // Platform filters are used only when the first filter says its service UUID is
        // advertised. Otherwise every advertisement reaches handleOnScanResult.
        if(mBleScanSettings.isServiceUuidInAdvertisementIncluded()) {
            btScanner.startScan(mBleScanSettings.getScanFilterList(), mBleScanSettings.getScanSettings(), bleScanApi21Callback);
        }
        else {
            btScanner.startScan(null, mBleScanSettings.getScanSettings(), bleScanApi21Callback);
        }
    }

    /**
     * The legacy path takes no filters and no scan settings, so every advertisement reaches
     * handleOnScanResult.
     */
    private void startScanApi18() throws Exception {
        if(bleClient.getBleCore().getBtAdapter() == null) {
            throw new Exception("ble-scan cannot be started: no btAdapter");
        }
        synchronized (syncScanResult) {
            lastFoundDevices.clear();
        }
        bleClient.getBleCore().getBtAdapter().startLeScan(bleScanApi18Callback);
    }

    public void setSettings(BleScanSettings pBleScanSettings) {
        if(pBleScanSettings != null) {
            this.mBleScanSettings = pBleScanSettings;
        }
    }
    /**
     * Removes the pending timeout even when no scan is running. Clearing the cached scanner and
     * sending SCAN_STOPPED both happen outside the lock.
     */
    public void stopScan() {
        synchronized (syncIsScanning) {
            totalScanDurationHandler.removeCallbacksAndMessages(null); // remove stopScan event if is pending
            if(!isScanning) {
                return;
            }
            innerStopScan();
            isScanning = false;
        }
        deleteBleScanInstance();
        bleClient.getBleCallback().onUpdate(null, BleIntentType.SCAN_STOPPED);
    }

    /**
     * Returns true when the stop call succeeds or Bluetooth is off. Returns false when no scanner
     * or adapter exists or the platform throws, and such errors are only logged.
     */
    boolean innerStopScan() {
        try {
            if(!bleClient.getBleCore().btIsOn()) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (btScanner == null) {
                    return false;
                }

                btScanner.stopScan(bleScanApi21Callback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (bleClient.getBleCore().getBtAdapter() == null) {
                    LogUtil.w(TAG, "ble-scan cannot be stopped: no btAdapter");
                    return false;
                }
                bleClient.getBleCore().getBtAdapter().stopLeScan(bleScanApi18Callback);
            }
        }catch (Exception pE) {
            LogUtil.e(TAG, pE,"stopScan failed");
            return false;
        }
        return true;
    }

    /**
     * A missing scan record gives an empty UUID list and an empty byte array instead of null.
     */
    private void handleScanResultApi21(ScanResult pScanResult) {
        ScanRecord scanRecord = pScanResult.getScanRecord();
        List<ParcelUuid> uuidList = new ArrayList<>();
        if(scanRecord != null) {
            uuidList = scanRecord.getServiceUuids();
        }
        handleOnScanResult(pScanResult.getDevice(), pScanResult.getRssi(), uuidList,
                scanRecord != null ? scanRecord.getBytes() : new byte[0], scanRecord);
    }

    /**
     * The verify step, the repeat check and the list add all run under syncScanResult, so two
     * results for one address arriving together cannot both be added. ON_DEVICE_FOUND is sent
     * after the lock is released.
     */
    private void handleOnScanResult(BluetoothDevice pDevice, int pRssi, List<ParcelUuid> pParseUuids,
                                    byte[] pScanRecordBytes, ScanRecord pScanRecord) {
        BleDevice bleDevice;
        synchronized (syncScanResult) {
            // A rejected record is not stored, so later advertisements from the same device are
            // checked again.
            if(!bleClient.getBleCallback().onVerifyScanRecord(pDevice, pScanRecord,
                    pScanRecordBytes)) {
                return;
            }
            bleDevice = new BleDevice(pDevice, pRssi, pParseUuids, pScanRecordBytes, pScanRecord);
            // discard those devices which are already added to the list
            BleDevice foundDevice = existsInFoundedDevices(bleDevice);
            // A repeat is never reported as found again. If refresh is on and the record changed,
            // the stored entry is updated and ON_DEVICE_UPDATED is sent with the new object;
            // otherwise the repeat is ignored.
            if(foundDevice != null) {
                try {
                    if (bleClient.getBleScanner().getSettings().isRefreshFoundDevices() && foundDevice.scanRecordChanged(bleDevice)) {
                        LogUtil.v(TAG, "found device '" + bleDevice.getName() + "' UPDATED scanRecord");
                        foundDevice.updateScanRecord(bleDevice);
                        bleClient.getBleCallback().onUpdate(bleDevice, BleIntentType.ON_DEVICE_UPDATED);
                    }
                }
                catch (Exception pE) {
                    LogUtil.w(TAG, pE, "failed to get 'isRefreshFoundDevices'");
                }
                return;
            }

            lastFoundDevices.add(bleDevice);
        }
        LogUtil.v(TAG, "BLE-DeviceFound: name: " + bleDevice.getName() + " rssi: " + pRssi);
        bleClient.getBleCallback().onUpdate(bleDevice, BleIntentType.ON_DEVICE_FOUND);
    }

    /**
     * ScanCallback used on API level 21 (Lollipop) and higher.
     */
    private ScanCallback bleScanApi21Callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Exceptions are caught and logged here so they do not leave the platform scan
            // callback.
            try {
                handleScanResultApi21(result);
            }
            catch (Exception pE) {
                LogUtil.w(TAG, pE, "onScanResult error, callbackType: " + callbackType);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            try {
                LogUtil.d(TAG, "onBatchScanResults: " + results.size());
                // Each batched result goes through the same path as a single result; an exception
                // skips the rest of the batch.
                for (ScanResult scanResult : results) {
                    handleScanResultApi21(scanResult);
                }
            }
            catch (Exception pE) {
                LogUtil.e(TAG, pE, "onBatchScanResults error");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Waits 100 ms, then stops the scan, which clears the timer and sends SCAN_STOPPED,
            // and then reports BLE_ERROR with the platform error code. If the stop fails, that is
            // logged and the error is still reported.
            try {
                try {
                    Thread.sleep(100);
                    stopScan();
                }catch (Exception pE) {
                    LogUtil.w(TAG, pE, "onScanFailed, errorCode:" + errorCode + ", stop scan failed.");
                }
                LogUtil.w(TAG, "onScanFailed. errorCode: " + errorCode);
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_ERROR, "ble-scan failed, errorCode: " + errorCode, null);
            }
            catch (Exception pE) {
                LogUtil.w(TAG, pE, "onScanFailed error, errorCode: " + errorCode);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback bleScanApi18Callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice pDevice, int pRssi, byte[] pScanRecordBytes) {
            try {
                // The legacy callback receives only raw bytes, so the UUIDs are parsed here and a
                // null ScanRecord is passed on.
                List<ParcelUuid> uuidList = parseUuids(pScanRecordBytes);
                if(uuidList == null) {
                    uuidList = new ArrayList();
                }
                handleOnScanResult(pDevice, pRssi, uuidList, pScanRecordBytes, null);
            }
            catch (Exception pE) {
                LogUtil.w(TAG, pE, "onLeScan error");
            }
        }
    };

    /**
     * Walks the advertisement as a series of structures, each made of a length byte (counting the
     * type byte and the data), a type byte, then the data. It collects service UUIDs from the
     * 16-bit and 128-bit list types. It stops at a zero length or when two or fewer bytes remain,
     * and reads multi-byte values little-endian, as the advertising format stores them.
     */
    private List<ParcelUuid> parseUuids(byte[] pBytes) {
        List<ParcelUuid> uuids = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(pBytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            if (length == 0) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length >= 2) {
                        uuids.add(ParcelUuid.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        // In little-endian order the low 64 bits come first, so lsb is read before
                        // msb.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(ParcelUuid.fromString(new java.util.UUID(msb, lsb).toString()));
                        length -= 16;
                    }
                    break;

                default:
                    // The length byte counts the type byte already read, so the position moves by
                    // length - 1. For a length of 5, that skips the 4 data bytes.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return uuids;
    }

    /**
     * Returns the stored entry whose address matches the new one without regard to case, or null,
     * and skips entries with no address. Taking syncScanResult again inside handleOnScanResult is
     * allowed because Java monitors are reentrant.
     */
    private BleDevice existsInFoundedDevices(BleDevice pBleDevice) {

        if(pBleDevice == null || pBleDevice.getAddress() == null) {
            return null;
        }
        synchronized (syncScanResult) {
            for(BleDevice device: lastFoundDevices) {
                if(device == null || device.getDevice() == null || device.getDevice().getAddress() == null) {
                    continue;
                }
                if(device.getDevice().getAddress().toLowerCase().equals(pBleDevice.getAddress().toLowerCase())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Drops the cached scanner so the next API 21 start asks the adapter for a current one.
     */
    void deleteBleScanInstance() {
        btScanner = null;
    }
}
