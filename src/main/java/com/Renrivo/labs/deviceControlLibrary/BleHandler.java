/*
 * Connects a BLE client to the device control module. It builds scan filters and settings from
 * command settings, starts and stops scans, runs read, write and notification-enable actions on
 * characteristics with a main-thread timeout, and disconnects. Events from the BleClient arrive
 * through the bleCallback field. That field screens found devices against the stored filter list
 * and the module's own checks, then forwards progress, data changes and errors to the module. Each
 * characteristic action resets a shared cancel flag and posts a timeout; whichever of the response
 * or the timeout claims the flag first under a lock decides the outcome, and the other is dropped.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleClient;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleActionResultType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.BleCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One BleClient is created in the constructor and kept for the handler's lifetime, with
 * bleCallback as the sink for all of its scan and connection events.
 */
public class BleHandler {

    private static final String TAG = BaseUtil.createTag(BleHandler.class);
    /**
     * Main-looper handler used for action timeouts. clearActionCallbackResponseTimeout removes
     * every pending post on it, so anything else posted here would be removed as well.
     */
    private final Handler actionCallbackHandler;
    /**
     * Lock guarding actionResponseCanceled between the GATT response callback and the main-thread
     * timeout runnable.
     */
    private final Object syncActionCallbackHandler;

    /**
     * Set to true once either the response or the timeout has claimed the current action. Each new
     * action or notification step resets it to false before posting its timeout.
     */
    private boolean actionResponseCanceled;
    protected final DeviceControlModule deviceControlModule;
    private final BleClient bleClient;
    /**
     * Filters from the most recent startScan call. isPossibleDevice reads them to screen both
     * found-device and data-changed events.
     */
    private List<BleScanFilter> bleServerFilterList = null;
    /**
     * Invoked once on the next ON_DISCONNECTED update, then replaced by a no-op, so a callback
     * given to disconnect fires at most once.
     */
    protected DisconnectCallback disconnectCallback;
    private final Object syncDisconnectCallback = new Object();

    /**
     * bleCallback is a field initializer, so it already exists when it is passed to the BleClient
     * here. resetDisconnectCallback runs first so disconnectCallback is never null.
     */
    BleHandler(final DeviceControlModule deviceControlModule) {
        this.deviceControlModule = deviceControlModule;
        resetDisconnectCallback();
        bleClient = new BleClient(deviceControlModule.getContext(), bleCallback);
        actionResponseCanceled = false;
        syncActionCallbackHandler = new Object();
        actionCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A no-op callback lets onUpdate call disconnectCallback unconditionally without a null check.
     */
    private DisconnectCallback defaultDisconnectCallback() {
        return new DisconnectCallback() {
            @Override
            public void onDisconnected() {}
        };
    }

    public void resetDisconnectCallback() {
        this.disconnectCallback = defaultDisconnectCallback();
    }

    private final BleCallback bleCallback = new BleCallback()  {

        @Override
        public boolean onVerifyScanRecord(final BluetoothDevice device, final ScanRecord scanRecord, final byte[] scanRecordBytes) {
            // Scan-record acceptance is left entirely to the module; the handler adds no checks of
            // its own here.
            return deviceControlModule.verifyScanRecord(device, scanRecord, scanRecordBytes);
        }

        @Override
        public void onUpdate(final BleDevice bleDevice, final BleIntentType intentType) {
            try {
                // Intent types that have no ProgressType mapping are dropped before any further
                // handling.
                final ProgressType progressType = ProgressType.parse(intentType);
                if (progressType == null) {
                    // ignore
                    return;
                }

                // A found device passes three gates in order: a stored filter must accept it, the
                // module must verify it, and then it is either the searched device (scan stops and
                // it is forwarded) or an extra device in a multiple-device search (forwarded while
                // scanning continues). In any other case the event is discarded.
                if (intentType == BleIntentType.ON_DEVICE_FOUND) {
                    if (!isPossibleDevice(bleDevice)) {
                        return;
                    }
                    if (!deviceControlModule.verifyDeviceFound(bleDevice)) {
                        return;
                    }

                    if (deviceControlModule.isSearchedDevice(bleDevice)) {
                        // Stopping here means no further found events arrive once the target
                        // device is reached.
                        stopScan();
                        LogUtil.d(TAG, "device found -> scan stopped", bleDevice.toLogData());
                    } else {
                        if (deviceControlModule.getCurrentCmdBundle().getCommand().isMultipleDeviceSearch()) {
                            LogUtil.d(TAG, "new device found -> add to scan result", bleDevice.toLogData());
                        } else {
                            return;
                        }
                    }
                }

                // Every surviving progress type, including connection and disconnection states,
                // goes to the module before the disconnect callback runs.
                deviceControlModule.onBleConnectionUpdate(progressType, bleDevice);

                // The callback is swapped back to the no-op right after firing, so a later
                // disconnect without its own callback does not re-run the old one.
                if (progressType == ProgressType.ON_DISCONNECTED) {
                    disconnectCallback.onDisconnected();
                    disconnectCallback = defaultDisconnectCallback();
                }
            } catch (final Exception e) {
                // Any exception thrown while handling the update ends the current command's
                // progress with UNHANDLED_EXCEPTION instead of propagating into the BLE client.
                deviceControlModule.getCurrentCmdBundle().finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in bleCallback.onUpdate()", e));
            }
        }

        @Override
        public void onDataChanged(final BleDevice bleDevice, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            // Data from a device that no stored filter accepts is ignored.
            if (isPossibleDevice(bleDevice)) {
                deviceControlModule.onCharacteristicChanged(bleDevice, characteristic, value);
            }
        }

        @Override
        public void onBleError(final BleErrorType bleErrorType, final String message, final Exception exception) {
            // A scan timeout during a multiple-device search counts as normal completion when
            // something was found. For example, a timeout after 2 results calls finishProgress,
            // while the same timeout with 0 results is reported as an error.
            if (bleErrorType == BleErrorType.BLE_SCAN_TIMEOUT
                    && deviceControlModule.getCurrentCmdBundle().getCommand().isMultipleDeviceSearch()
                    && deviceControlModule.getCurrentCmdBundle().getCurrentScanResult().size() > 0) {
                deviceControlModule.getCurrentCmdBundle().finishProgress();
            } else {
                // Every other error is mapped to a ProgressErrorType and reported through the
                // module's onError.
                deviceControlModule.onError(new DeviceException(ProgressErrorType.parse(bleErrorType), message, exception));
            }
        }
    };

    /**
     * Returns true as soon as any filter accepts the device. A filter accepts it if the filter has
     * no service UUID, if the device advertises that UUID, or if the filter says the UUID is not
     * included in advertisements, in which case its absence proves nothing. For example, with a
     * filter UUID the device lacks, included=true gives false and included=false gives true. A
     * null device always gives false.
     */
    private boolean isPossibleDevice(final BleDevice bleDevice) {
        for (final BleScanFilter filter : bleServerFilterList) {
            final ParcelUuid serviceUuid = filter.getServiceUuid();
            if (!(bleDevice != null && bleServerFilterList != null
                    && (serviceUuid == null || bleDevice.hasServiceUuid(serviceUuid) || !filter.isServiceUuidInAdvertisementIncluded()))) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Same as the full overload with an MTU request of 0.
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final ParcelUuid devServiceUuid, final boolean isServiceUuidInAdvertisementIncluded, final List<ParcelUuid> enableNotifyCharacteristicUuidList) {
        startScan(deviceCommandSettings, devServiceUuid, isServiceUuidInAdvertisementIncluded, enableNotifyCharacteristicUuidList, 0);
    }

    /**
     * Builds one filter from an optional service UUID and notify-characteristic list, stores it
     * for screening, and starts a scan. On API levels below 18 it reports BLE_NOT_SUPPORTED
     * through bleCallback and returns without scanning.
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final ParcelUuid devServiceUuid, final boolean isServiceUuidInAdvertisementIncluded, final List<ParcelUuid> enableNotifyCharacteristicUuidList, final int requestMtuSize) {
        if (Build.VERSION.SDK_INT < 18) {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
            return;
        }

        boolean hasFilters;
        final List<BleScanFilter> filters = new ArrayList<>();

        final BleScanFilter.Builder filterBuilder = new BleScanFilter.Builder();
        // hasFilters becomes true only if a service UUID or a non-empty notify list was supplied.
        hasFilters = false;

        if (devServiceUuid != null) {
            filterBuilder.setServiceUuid(devServiceUuid);
            filterBuilder.setServiceUuidInAdvertisementIncluded(isServiceUuidInAdvertisementIncluded);
            hasFilters = true;
        }
        if (enableNotifyCharacteristicUuidList != null && enableNotifyCharacteristicUuidList.size() > 0) {
            filterBuilder.setEnableNotifyCharacteristicUuidList(enableNotifyCharacteristicUuidList);
            hasFilters = true;
        }

        final BleScanFilter bleScanFilter = filterBuilder.build();
        // The filter is stored even when it is empty. An empty filter has no service UUID, so
        // isPossibleDevice accepts every device through it.
        bleServerFilterList = Collections.singletonList(bleScanFilter);
        filters.add(bleScanFilter);

        final BleScanSettings.Builder scanSettingsBuilder = new BleScanSettings.Builder();
        // Without a service UUID or notify list, the scanner gets no filter list at all, even
        // though screening still uses the empty filter.
        if (hasFilters) {
            scanSettingsBuilder.setScanFilterList(filters);
        }
        scanSettingsBuilder
                .setTotalScanDurationMs(deviceCommandSettings.getScanTimeoutMs())
                .setConnectingTimeoutMs(deviceCommandSettings.getConnectTimeoutMs())
                .setScanMode(BleScanMode.getAndroidScanMode(deviceCommandSettings.getScanMode()))
                .setMatchMode(BleMatchMode.getAndroidMatchMode(deviceCommandSettings.getMatchMode()))
                .setRequestMtuSize(requestMtuSize);

        // Negative recreate-connection values leave the builder's defaults in place; 0 and above
        // are passed through.
        if (deviceCommandSettings.getRecreateConnectionDelay() >= 0) {
            scanSettingsBuilder.setRecreateConnectionDelay(deviceCommandSettings.getRecreateConnectionDelay());
        }
        if (deviceCommandSettings.getRecreateConnectionCount() >= 0) {
            scanSettingsBuilder.setRecreateConnectionCount(deviceCommandSettings.getRecreateConnectionCount());
        }
        scanSettingsBuilder.setForceRecreateConnection(deviceCommandSettings.isForceRecreateConnection());
        scanSettingsBuilder.setRefreshFoundDevices(deviceCommandSettings.isRefreshFoundDevices());
        final BleScanSettings scanSettings = scanSettingsBuilder
                .build();

        // start scan
        bleClient.getBleScanner().startScan(scanSettings);
        LogUtil.d(TAG, "start BLE-scan...");
    }

    /**
     * Same as the full overload with an MTU request of 0 and no rejection of notify
     * characteristics after a device is found.
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final List<BleScanFilter> bleScanFilterList) {
        startScan(deviceCommandSettings, bleScanFilterList, 0, false);
    }

    /**
     * Uses the caller's filter list as-is for both the scanner and screening. Unlike the
     * UUID-based overload, it sets delayed notification enabling and the rejection flag, and it
     * does not set the recreate-connection or refresh options.
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final List<BleScanFilter> bleScanFilterList, final int requestMtuSize, final boolean rejectNotifyCharacteristicsAfterDeviceFound) {
        if (Build.VERSION.SDK_INT < 18) {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
            return;
        }

        bleServerFilterList = bleScanFilterList;
        final BleScanSettings scanSettings = new BleScanSettings.Builder()
                .setScanFilterList(bleScanFilterList)
                .setTotalScanDurationMs(deviceCommandSettings.getScanTimeoutMs())
                .setConnectingTimeoutMs(deviceCommandSettings.getConnectTimeoutMs())
                .setScanMode(BleScanMode.getAndroidScanMode(deviceCommandSettings.getScanMode()))
                .setMatchMode(BleMatchMode.getAndroidMatchMode(deviceCommandSettings.getMatchMode()))
                .setDelayedEnableNotification(deviceCommandSettings.getDelayedEnableNotification())
                .setRejectNotifyCharacteristicsAfterDeviceFound(rejectNotifyCharacteristicsAfterDeviceFound)
                .setRequestMtuSize(requestMtuSize)
                .build();

        // start scan
        bleClient.getBleScanner().startScan(scanSettings);
        LogUtil.d(TAG, "start BLE-scan...");
    }

    /**
     * Reads a characteristic using action type 0.
     */
    public boolean readAction(final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final int timeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        // action type 0 = read
        return executeAction(0, bleDevice, serviceUuid, characteristicUuid, null, timeout, responseCallback);
    }

    /**
     * Variant with no service UUID, no notification retry, notification enabling when needed, and
     * errors routed to bleCallback.
     */
    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid characteristicUuid, final byte[] value, final int timeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        return executeAction(bleActionType, bleDevice, null, characteristicUuid, value, timeout, false, true, responseCallback, null);
    }

    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final byte[] value, final int timeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        return executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, value, timeout, false, true, responseCallback, null);
    }

    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final byte[] value, final int timeout, final CharacteristicActionCallback responseCallback, final BleErrorCallback bleErrorCallback) throws DeviceException {
        return executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, value, timeout, false, true, responseCallback, bleErrorCallback);
    }

    /**
     * Returns false when there is no device or the connection rejects the request at once. It
     * returns true when the request was accepted, and also on API levels below 18 after reporting
     * BLE_NOT_SUPPORTED. The actual result arrives later through responseCallback, or as an error
     * through the error callback (response failure or timeout).
     */
    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final byte[] value, final int timeout, final boolean shouldRetryEnableNotifications, final boolean enableNotificationsIfNeeded, final CharacteristicActionCallback responseCallback, BleErrorCallback bleErrorCallback) throws DeviceException {
        // A null error callback falls back to bleCallback, so errors reach the module's onError.
        if (bleErrorCallback == null) {
            bleErrorCallback = bleCallback;
        }

        if (bleDevice == null) {
            bleErrorCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return false;
        }

        // action type 1 = write
        final String operation = (bleActionType == 1) ? "write" : "read";

        LogUtil.v(TAG, "\n------------------------" + "\n" +
                "serviceUuid: " + (serviceUuid != null ? serviceUuid.toString() : "") + "\n" +
                operation + " characteristic: " + characteristicUuid.toString() + "\n" +
                "(hex): " + BaseUtil.byteArrayToHex(value) + "\n" +
                "(String): " + (value != null ? new String(value) : "") + "\n" +
                "------------------------");

        // The flag is reset before the timeout is posted, so a leftover true value from a previous
        // action cannot suppress this response.
        actionResponseCanceled = false;
        if (Build.VERSION.SDK_INT >= 18) {
            // The timeout is posted before the action is executed, so a response that arrives
            // quickly can still find it and clear it.
            activateOnCharacteristicActionTimeout(timeout, bleErrorCallback);
            final BleErrorCallback actionErrorCallback = bleErrorCallback;
            final BleActionResultType bleActionResultType = bleClient.getBleConnection().executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, value, shouldRetryEnableNotifications, enableNotificationsIfNeeded, new CharacteristicActionCallback() {
                @Override
                public void onCharacteristicAction(final int readOrWrite, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    try {
                        // Callbacks for a different action type are not for this request and are
                        // skipped without claiming the flag.
                        if (readOrWrite != bleActionType) {
                            return;
                        }

                        // Whichever of this callback and the timeout sets the flag first wins; a
                        // response arriving after the timeout fired is logged and dropped.
                        synchronized (syncActionCallbackHandler) {
                            if (actionResponseCanceled) {
                                Log.w(TAG, "no onCharacteristicAction() callback received, but responseCallback was already canceled");
                                return;
                            }
                            actionResponseCanceled = true;
                        }
                        // Clearing the timeout and detaching the callback after claiming the flag
                        // keeps the timeout from firing, and keeps later GATT callbacks from
                        // reaching this request.
                        clearActionCallbackResponseTimeout();
                        removeCharacteristicActionCallback();

                        // Status 133 is accepted like GATT_SUCCESS, matching isSuccessStatus. Any
                        // other status is reported as a send error for writes (1) or a read error
                        // otherwise, and responseCallback is not called.
                        if (status != BluetoothGatt.GATT_SUCCESS && status != 133) {
                            if (readOrWrite == 1) {
                                actionErrorCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "onWrite data failed, status: " + status, null);
                            } else {
                                actionErrorCallback.onBleError(BleErrorType.BLE_READ_DATA_ERROR, "onCharacteristicRead failed, status: " + status, null);
                            }
                        } else {
                            responseCallback.onCharacteristicAction(readOrWrite, gatt, characteristic, status);
                        }
                    } catch (final Exception e) {
                        // Exceptions thrown by responseCallback or the error callback are only
                        // logged, not reported as BLE errors.
                        Log.w(TAG, "error in onCharacteristicAction()", e);
                    }
                }
            });

            // An immediate rejection means no response will come, so the timeout and callback are
            // removed before the result is mapped to an error.
            if (bleActionResultType != BleActionResultType.OK) {
                clearActionCallbackResponseTimeout();
                removeCharacteristicActionCallback();

                switch (bleActionResultType) {
                    case PERMISSION_NOT_GRANTED:
                        bleErrorCallback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, operation + " data failed: " + bleActionResultType.toString(), null);
                        break;
                    case BLUETOOTH_IS_OFF:
                        bleErrorCallback.onBleError(BleErrorType.BLUETOOTH_OFF, operation + " data failed, bt is off", null);
                        break;
                    case EXECUTE_ERROR:
                    default:
                        bleErrorCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, operation + " data failed: " + bleActionResultType.toString(), null);
                        break;
                }
                return false;
            }
        } else {
            bleErrorCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
        }
        return true;
    }

    /**
     * A null or empty list completes at once with index 0, lastIndex true, null gatt and
     * characteristic, and GATT_SUCCESS. A null device is reported as BLE_ERROR.
     */
    public void setNotifications(final BleDevice bleDevice, final List<SetNotificationData> setNotificationDataList, final int timeout, final boolean ignoreErrors, final SetNotificationsCallback setNotificationsCallback) throws DeviceException {
        if (setNotificationDataList == null || setNotificationDataList.size() <= 0) {
            setNotificationsCallback.onSetNotification(0, true, null, null, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        if (bleDevice == null) {
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            // The chain always starts at index 0; each later entry is started from the previous
            // entry's callback.
            setNotification(bleDevice, setNotificationDataList, timeout, 0, setNotificationsCallback, ignoreErrors);
        } else {
            LogUtil.w(TAG, "setNotifications not allowed android version is too low: " + Build.VERSION.SDK_INT);
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
        }
    }

    /**
     * Handles one list entry per call and starts the next entry only after this one's callback.
     * That keeps the writes serialized, with a fresh timeout for each step. For a list of 3, index
     * 0 has lastIndex false (0 >= 2 fails), index 1 has false, and index 2 has true, which ends
     * the chain.
     */
    private void setNotification(final BleDevice bleDevice, final List<SetNotificationData> setNotificationDataList, final int timeout, final int currentIndex, final SetNotificationsCallback setNotificationsCallback, final boolean ignoreErrors) throws DeviceException {
        if (bleDevice == null) {
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return;
        }

        // The reset is repeated for each step, since the previous step's callback left the flag
        // true.
        actionResponseCanceled = false;

        activateOnCharacteristicActionTimeout(timeout, bleCallback);
        // Each entry supplies its own service, characteristic and enable value, which are sent as
        // action type 2.
        final SetNotificationData setNotificationData = setNotificationDataList.get(currentIndex);
        final byte[] value = setNotificationData.getNotificationEnabledData();
        final ParcelUuid characteristicUuid = setNotificationData.getCharacteristicUuid();
        final ParcelUuid serviceUuid =  setNotificationData.getServiceUuid();

        // action type 2 = set notification
        final BleActionResultType bleActionResultType = bleClient.getBleConnection().executeAction(2, bleDevice, serviceUuid, characteristicUuid, value, false, true, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(final int readOrWrite, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Only type 2 callbacks belong to this step; others are ignored without claiming
                // the flag.
                if (2 != readOrWrite) {
                    return;
                }

                try {
                    synchronized (syncActionCallbackHandler) {
                        if (actionResponseCanceled) {
                            Log.w(TAG, "setNotification() callback received, but responseCallback was already canceled");
                            return;
                        }
                        actionResponseCanceled = true;
                    }
                    clearActionCallbackResponseTimeout();
                    removeCharacteristicActionCallback();

                    // With ignoreErrors, a failing status is still passed to
                    // setNotificationsCallback and the chain continues. Without it, the chain
                    // stops with BLE_SET_NOTIFICATION_ERROR.
                    if (!ignoreErrors && status != BluetoothGatt.GATT_SUCCESS && status != 133) {
                        bleCallback.onBleError(BleErrorType.BLE_SET_NOTIFICATION_ERROR, "onSetNotification failed, status: " + status, null);
                    } else {
                        // lastIndex compares against size minus 1, so a one-entry list is last at
                        // index 0.
                        final boolean lastIndex = (currentIndex >= setNotificationDataList.size() - 1);
                        setNotificationsCallback.onSetNotification(currentIndex, lastIndex, gatt, characteristic, status);
                        if (!lastIndex) {
                            setNotification(bleDevice, setNotificationDataList, timeout, currentIndex + 1, setNotificationsCallback, ignoreErrors);
                        }
                    }
                } catch (final Exception e) {
                    Log.w(TAG, "error in onCharacteristicAction()", e);
                    // Unlike executeAction, an exception here, including one thrown while starting
                    // the next step, is also reported as BLE_ERROR.
                    bleCallback.onBleError(BleErrorType.BLE_ERROR, "set_notification, onCharacteristicAction error", e);
                }
            }
        });

        // An immediate rejection clears this step's timeout and callback before deciding whether
        // the chain goes on.
        if (bleActionResultType != BleActionResultType.OK) {
            clearActionCallbackResponseTimeout();
            removeCharacteristicActionCallback();

            switch (bleActionResultType) {
                case PERMISSION_NOT_GRANTED:
                    bleCallback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, "set_notification data failed: " + bleActionResultType.toString(), null);
                    break;
                case EXECUTE_ERROR:
                    // Only EXECUTE_ERROR can be skipped. With ignoreErrors, it is reported to the
                    // callback as GATT_FAILURE with null gatt and the chain moves on. Permission,
                    // Bluetooth-off and other results always stop the chain.
                    if (ignoreErrors) {
                        final boolean lastIndex = (currentIndex >= setNotificationDataList.size() - 1);
                        setNotificationsCallback.onSetNotification(currentIndex, lastIndex, null, null, BluetoothGatt.GATT_FAILURE);
                        if (!lastIndex) {
                            setNotification(bleDevice, setNotificationDataList, timeout, currentIndex + 1, setNotificationsCallback, ignoreErrors);
                        }
                    } else {
                        bleCallback.onBleError(BleErrorType.BLE_SET_NOTIFICATION_ERROR, "set_notification data failed: " + bleActionResultType.toString(), null);
                    }
                    break;
                case BLUETOOTH_IS_OFF:
                    bleCallback.onBleError(BleErrorType.BLUETOOTH_OFF, "set_notification failed, bt is off", null);
                    break;
                default:
                    bleCallback.onBleError(BleErrorType.BLE_SET_NOTIFICATION_ERROR, "set_notification data failed: " + bleActionResultType.toString(), null);
                    break;
            }
        }

    }

    /**
     * After timeout milliseconds, marks the current action as canceled so a late response is
     * dropped, then reports BLE_SEND_DATA_ERROR, even for reads and notification steps. The flag
     * is set without checking it, so a response that already claimed the action must have removed
     * this runnable through clearActionCallbackResponseTimeout.
     */
    public void activateOnCharacteristicActionTimeout(final int timeout, final BleErrorCallback bleErrorCallback) {
        actionCallbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (syncActionCallbackHandler) {
                        actionResponseCanceled = true;
                    }

                    final String message = "no onCharacteristicAction() received from after " + timeout + "ms";
                    Log.w(TAG, message);
                    bleErrorCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, message, null);
                } catch (final Exception e) {
                    LogUtil.w(TAG, e,"activateOnCharacteristicActionTimeout() timeout exception");
                }
            }
        }, timeout);
    }

    /**
     * Passing null removes every pending callback and message on the handler, which means every
     * pending timeout, not only the latest one.
     */
    public void clearActionCallbackResponseTimeout() {
        try {
            actionCallbackHandler.removeCallbacksAndMessages(null);
        } catch (final Exception e) {
            LogUtil.e(TAG, e, "clearActionCallbackResponseTimeout() error");
        }
    }

    /**
     * Same acceptance rule as the inline checks: GATT_SUCCESS or 133.
     */
    public static boolean isSuccessStatus(final int status) {
        return (status == BluetoothGatt.GATT_SUCCESS || status == 133);
    }

    /**
     * Detaches whatever action callback the connection currently holds, so a later GATT result is
     * not delivered to a finished request.
     */
    public void removeCharacteristicActionCallback() {
        bleClient.getBleConnection().removeCharacteristicActionCallback();
    }

    /**
     * On API levels below 18, reports BLE_NOT_SUPPORTED instead of stopping.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= 18) {
            bleClient.getBleScanner().stopScan();
        } else {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "failed to stop scan", null);
        }
    }

    /**
     * A null argument keeps the current disconnect callback. The new callback runs on the next
     * ON_DISCONNECTED update in onUpdate. Any pending action callback is detached before the
     * client disconnects, so no action result is delivered during teardown.
     */
    public void disconnect(final DisconnectCallback disconnectCallback) {
        if (disconnectCallback != null) {
            synchronized (syncDisconnectCallback) {
                this.disconnectCallback = disconnectCallback;
            }
        }

        removeCharacteristicActionCallback();

        if (Build.VERSION.SDK_INT >= 18) {
            bleClient.disconnect();
        } else {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "failed to disconnect", null);
        }
    }

    /**
     * Exposes the shared client, the same instance that reports events to bleCallback.
     */
    public BleClient getBleClient() {
        return bleClient;
    }
}
