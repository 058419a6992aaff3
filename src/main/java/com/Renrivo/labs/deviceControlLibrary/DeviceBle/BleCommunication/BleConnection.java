package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleActionResultType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.DescriptorWriteCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.RequestMtuCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleConnection {

    /**
     * 23 is the default ATT MTU of BLE. currentMtuSize goes back to it on every connect attempt,
     * every notification setup and every close, so size checks assume 20 usable bytes until an MTU
     * reply reports more.
     */
    private static final int DEFAULT_MAX_MTU_SIZE = 23;

    /**
     * Bytes of each ATT write taken by the opcode and handle. The usable payload is the MTU minus
     * this, so 23 - 3 = 20 bytes by default, or 512 - 3 = 509 after the largest request.
     */
    private static final int MTU_OVERHEAD_SIZE = 3;
    // Maximum chunk size when sending data in chunks
    private static final int MAX_WRITE_CHUNK_SIZE = 18;
    /**
     * Public defaults for callers of the full executeAction overload. The short overload passes
     * the same values as literals: no forced chunking and reliable write on.
     */
    public final static boolean defaultUseReliableWrite = true;
    public final static boolean defaultForceSendDataInChunks = false;

    private String TAG = BaseUtil.createTag(BleConnection.class);

    /**
     * MTU requested by executeAction before a one-shot write that does not fit the current MTU.
     * The value actually granted arrives in onMtuChanged and can be lower.
     */
    private final static int MAX_MTU_SIZE = 512;

    /**
     * Source of the listener callbacks, the scanner settings and the Bluetooth core used
     * throughout this class.
     */
    private final BleClient bleClient;

    /**
     * Current GATT handle. It is changed only through setBtServerGatt, and it is null before the
     * first connect and after closeGatt.
     */
    private BluetoothGatt btServerGatt;
    private final Object syncGattObject;

    /**
     * Single slot for the handler of the next read, write or descriptor reply. executeAction
     * replaces it per action, sendDataInChunks swaps in its own handler while chunking, and
     * closeGatt clears it.
     */
    private CharacteristicActionCallback characteristicActionCallback;
    private final Object syncCharacteristicActionCallback;

    /**
     * True from the entry overload of connectToGattServer until endConnectingProcess or closeGatt.
     * While it is set, a second connect request is refused.
     */
    private boolean connectingToGattServer;

    /**
     * Main-looper handler that holds the connecting timeout runnable. endConnectingProcess and
     * destroyCurrentGattConnection remove it.
     */
    private final Handler gattConnectingHandler;

    /**
     * Main-looper handler that holds the 3 second forced close posted by
     * destroyCurrentGattConnection. closeGatt removes it once a real disconnect arrives.
     */
    private final Handler gattDisconnectingHandler;

    /**
     * Guarded by syncIsDisconnecting. destroyCurrentGattConnection sets it and closeGatt clears
     * it, so repeated destroy calls do nothing while a disconnect is still pending.
     */
    private boolean isDisconnecting;

    /**
     * Counts discoverServices attempts against the cap passed by callers. It is reset only in
     * closeGatt, so retries after a reconnect share the same budget.
     */
    private int discoveringCount = 0;

    /**
     * destroyCurrentGattConnection sets it to -1, which isInConnectingProcess treats as not
     * connecting. The next connect then restarts the count at 1.
     */
    private int connectingTryCount = 0; // 0: not connecting, > 0: connecting try

    /**
     * Last known MTU, used by executeAction to decide whether a payload fits one write.
     */
    private int currentMtuSize = DEFAULT_MAX_MTU_SIZE;

    /**
     * One-shot handler for the next onMtuChanged. It is invoked and then cleared under
     * syncRequestMtuCallback.
     */
    private RequestMtuCallback requestMtuCallback;
    private final Object syncRequestMtuCallback;
    private final Object syncIsDisconnecting;

    private final Object syncReliableWrite = new Object(); // access only when synchronized
    /**
     * True between beginReliableWrite and the execute or abort. This keeps a second begin from
     * opening a nested reliable write.
     */
    private boolean isPendingReliableWrite = false; // access only when synchronized
    /**
     * Set after the last chunk of a reliable write so that onReliableWriteCompleted knows which
     * characteristic to report. It is taken and cleared there.
     */
    private BluetoothGattCharacteristic reliableWriteCharacteristic; // access only when synchronized on syncCharacteristicActionCallback

    /**
     * CCCD-style descriptors collected during notification setup. writeDescriptor writes them by
     * index, one at a time, each after the previous reply.
     */
    private final List<BluetoothGattDescriptor> descriptorsToWrite = new ArrayList<>();

    /**
     * While set, onDescriptorWrite sends replies here instead of to characteristicActionCallback.
     * endConnectingProcess clears it, after which notification changes from executeAction get
     * their replies.
     */
    private DescriptorWriteCallback descriptorWriteCallback;
    private final Object syncWriteDescriptorCallbackHandler;

    /**
     * Package-private and built by BleClient. Both handlers use the main looper, so the timeout
     * and forced-close runnables run on the main thread, not on the GATT callback thread.
     */
    BleConnection(BleClient bleClient) {
        this.bleClient = bleClient;
        this.syncGattObject = new Object();
        this.syncCharacteristicActionCallback = new Object();
        connectingToGattServer = false;
        this.syncWriteDescriptorCallbackHandler = new Object();
        this.syncRequestMtuCallback = new Object();
        this.syncIsDisconnecting = new Object();
        gattConnectingHandler = new Handler(Looper.getMainLooper());
        gattDisconnectingHandler = new Handler(Looper.getMainLooper());
        setBtServerGatt(null);
    }

    /**
     * Get gatt-object within an gatt-operation (like set notification, read characteristic...).
     */
    BluetoothGatt getCurrentGatt() {
        // Returns null when no connection exists, that is before the first connect or after
        // closeGatt.
        return btServerGatt;
    }

    /**
     * Reached from onServicesDiscovered, either directly or from the MTU reply when a larger MTU
     * was requested first. It announces ON_SERVICES_DISCOVERED before the notification setup
     * starts.
     */
    private void handleOnServiceDiscoveredFinished(BluetoothGatt gatt, final List<BluetoothGattCharacteristic> totalCharacteristics) throws Exception {
        final BleDevice device = new BleDevice(gatt);
        bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_SERVICES_DISCOVERED);

        setGattReadCharacteristics(totalCharacteristics, gatt, device);
    }

    private void onDataChanged(final BleDevice device, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        bleClient.getBleCallback().onDataChanged(device, characteristic, value);
    }

    /**
     * Finishes the connect. It registers writable characteristics on the device, then either
     * writes the enable descriptors and ends in the writeDescriptor chain, or ends the connecting
     * phase at once when no notifications are wanted.
     */
    private void setGattReadCharacteristics(final List<BluetoothGattCharacteristic> totalCharacteristics, final BluetoothGatt gatt, final BleDevice device) throws Exception {
        // Also runs after the MTU reply stored a larger value. From here on, executeAction sizes
        // one-shot writes against 23 until a later MTU reply updates currentMtuSize.
        currentMtuSize = DEFAULT_MAX_MTU_SIZE;

        // set all writable characteristics, the interested notify-characteristics will be handled in the next step
        for (final BluetoothGattCharacteristic gattCharacteristic : totalCharacteristics) {
            // Every writable characteristic is passed to the device in list order. Null entries
            // are skipped. How several candidates are kept depends on BleDevice.
            if (gattCharacteristic != null && BleUtil.isCharacteristicWritable(gattCharacteristic)) {
                LogUtil.v(TAG, "setDefaultCharacteristicToWrite: " + gattCharacteristic.getUuid().toString());
                device.setDefaultCharacteristicToWrite(gattCharacteristic);
            }
        }

        // set write notifications
        int size = getAllInterestedEnableNotifyCharacteristics().size();
        // The notification path runs only when the settings do not reject notify characteristics
        // and at least one UUID is configured. Otherwise the else branch below completes the
        // connect immediately.
        if (!bleClient.getBleScanner().getSettings().isRejectNotifyCharacteristicsAfterDeviceFound() && size > 0) {

            // Drops descriptors left over from an earlier attempt, so indexes in writeDescriptor
            // start fresh.
            this.descriptorsToWrite.clear();

            try {
                // An optional pause before enabling notifications. Thread.sleep blocks the thread
                // that delivered the GATT callback for that many milliseconds.
                if (bleClient.getBleScanner().getSettings() != null && bleClient.getBleScanner().getSettings().getDelayedEnableNotification() > 0) {
                    LogUtil.v(TAG, "wait " + bleClient.getBleScanner().getSettings().getDelayedEnableNotification() + " ms");
                    Thread.sleep(bleClient.getBleScanner().getSettings().getDelayedEnableNotification());
                }
            } catch (Exception e) {
                // A failed or interrupted wait is only logged. The setup goes on without the full
                // delay.
                LogUtil.w(TAG, e, "set delayedEnableValue failed");
            }

            for (final BluetoothGattCharacteristic gattCharacteristic : totalCharacteristics) {

                if (gattCharacteristic == null) {
                    LogUtil.w(TAG, "onServicesDiscovered, gatt characteristic could not be found");
                    continue;
                }

                // A characteristic needs both the NOTIFY property and a UUID in the configured
                // list. A configured UUID without the property is skipped without any message.
                if (BleUtil.isCharacteristicNotifiable(gattCharacteristic) && isInterestedNotifyCharacteristic(gattCharacteristic)) {

                    LogUtil.d(TAG, "gatt.setCharacteristicNotification: " + gattCharacteristic.getUuid().toString());
                    // This only turns on delivery inside the local stack. The remote side starts
                    // notifying only after the descriptor written below.
                    gatt.setCharacteristicNotification(gattCharacteristic, true);


                    // BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                    // Characteristic notification - Gatt.setCharacteristicNotification must be called.
                    // Characteristic.getDescriptor (UUID.fromString( GattAttributes.CLIENT_CHARACTERISTIC_CONFIG )) must be written to the remote device.
                    List<BluetoothGattDescriptor> listDescriptors = gattCharacteristic.getDescriptors();
                    // The first descriptor is taken without checking its UUID. A characteristic
                    // without descriptors still gets local notification but adds nothing to
                    // descriptorsToWrite.
                    if (listDescriptors != null && listDescriptors.size() >= 1 && listDescriptors.get(0) != null) {

                        BluetoothGattDescriptor currDescriptor = listDescriptors.get(0);

                        LogUtil.v(TAG, "set ENABLE_NOTIFICATION_VALUE on descriptor: " + currDescriptor.getUuid().toString());
                        // Only sets the local value. The remote write happens later, in order, in
                        // writeDescriptor.
                        currDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        this.descriptorsToWrite.add(currDescriptor);
                    }
                }
            }

            // If no descriptor was collected, an error is reported and the method returns without
            // ending the connecting phase. The connecting timeout stays posted, so it later closes
            // the gatt and reports BLE_CONNECT_TIMEOUT.
            if (this.descriptorsToWrite.size() <= 0) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "setGattReadCharacteristics() --> no descriptor to write", null);
                return;
            }

            bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_ENABLE_NOTIFICATIONS);

            // Starts the chain at index 0. Each reply to this write, handled by the callback set
            // inside writeDescriptor, moves on to the next index.
            this.writeDescriptor(gatt, device, 0);
        } else {
            // Same sequence listeners see at the end of the descriptor chain:
            // ON_ENABLE_NOTIFICATIONS, the connecting phase ended (which also cancels the
            // timeout), then ON_DESCRIPTOR_WRITE.
            bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_ENABLE_NOTIFICATIONS);
            endConnectingProcess();
            bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_DESCRIPTOR_WRITE);
        }
    }

    /**
     * Per-service variant of the check below. It compares the lowercased UUID strings against the
     * list configured for that one service.
     */
    private boolean isInterestedNotifyCharacteristic(final BluetoothGattService gattService, final BluetoothGattCharacteristic gattCharacteristic) {
        final List<ParcelUuid> allInterestedNotifyCorbanLedControllerCharacteristics = getInterestedEnableNotifyCharacteristics(gattService);
        for (ParcelUuid characteristic : allInterestedNotifyCorbanLedControllerCharacteristics) {
            if (characteristic.getUuid().toString().toLowerCase().equals(gattCharacteristic.getUuid().toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches against the notify UUIDs configured for all services. The comparison is
     * case-insensitive by lowercasing both UUID strings.
     */
    private boolean isInterestedNotifyCharacteristic(final BluetoothGattCharacteristic gattCharacteristic) {
        final List<ParcelUuid> allInterestedNotifyCorbanLedControllerCharacteristics = getAllInterestedEnableNotifyCharacteristics();
        for (ParcelUuid characteristic : allInterestedNotifyCorbanLedControllerCharacteristics) {
            if (characteristic.getUuid().toString().toLowerCase().equals(gattCharacteristic.getUuid().toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private List<ParcelUuid> getInterestedEnableNotifyCharacteristics(BluetoothGattService gattService) {
        return bleClient.getBleScanner().getSettings().getEnableNotifyCharacteristics(gattService.getUuid());
    }

    private List<ParcelUuid> getAllInterestedEnableNotifyCharacteristics() {
        return bleClient.getBleScanner().getSettings().getAllEnableNotifyCharacteristics();
    }

    /**
     * Writes descriptorsToWrite[currentDescriptorPos] and installs a reply handler that carries
     * this index, so the chain advances one descriptor per reply. The index must be in range:
     * callers start at 0 only after a non-empty check and step forward only while the index is
     * below size - 1.
     */
    private boolean writeDescriptor(final BluetoothGatt gatt, final BleDevice bleDevice, final int currentDescriptorPos) {

        // Stops the chain once the connecting phase has ended, for example after the connecting
        // timeout or closeGatt, so no write follows a close.
        if (!isInConnectingProcess()) {
            LogUtil.w(TAG, "writeDescriptor(), but is not in connectingProcess");
            return false;
        }

        final BluetoothGattDescriptor bluetoothGattDescriptor = this.descriptorsToWrite.get(currentDescriptorPos);

        // Installed before the write is issued, so a fast reply already finds the handler for this
        // index. Each step replaces the handler of the previous one.
        descriptorWriteCallback = new DescriptorWriteCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {

                // A reply that arrives after the timeout or a close is dropped and ends the chain.
                if (!isInConnectingProcess()) {
                    LogUtil.w(TAG, "onSetNotification() but is not in connectingProcess");
                    return;
                }

                // Example with three descriptors: writes go to 0, 1 and 2, and the reply for index
                // 2 meets 2 >= 3 - 1 and finishes. A failed status is logged only on the last
                // reply; replies for earlier indexes advance whatever their status.
                if (currentDescriptorPos >= descriptorsToWrite.size() - 1) {
                    try {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            LogUtil.w(TAG, "onSetNotification status not ok, status = " + status);
                        }

                        // Clears descriptorWriteCallback and cancels the connecting timeout before
                        // ON_DESCRIPTOR_WRITE is sent, so listeners see a finished connect.
                        endConnectingProcess();

                        bleClient.getBleCallback().onUpdate(bleDevice, BleIntentType.ON_DESCRIPTOR_WRITE);
                    } catch (Exception e) {
                        LogUtil.w(TAG, e, "unknown error in onSetNotification, status: " + status);
                    }
                } else {
                    // The next write starts only from inside this reply. This keeps at most one
                    // descriptor write outstanding, as the Android GATT queue accepts one
                    // operation at a time.
                    writeDescriptor(bluetoothGatt, bleDevice, currentDescriptorPos + 1);
                }
            }
        };

        LogUtil.d(TAG, "gatt.writeDescriptor, " + bluetoothGattDescriptor.getUuid().toString());
        // If the stack refuses the write, an error is reported and the chain stops. The connecting
        // phase stays open, so the connecting timeout later closes the connection.
        if (!gatt.writeDescriptor(bluetoothGattDescriptor)) {
            LogUtil.w(TAG,"write descriptor FAILED");
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "setGattReadCharacteristics() --> write descriptor failed", null);
            return false;
        }

        LogUtil.d(TAG,"write descriptor OK");
        return true;
    }

    /**
     * Requests discovery after a delay, up to maxDiscoverCount times per connection as counted by
     * discoveringCount. Once the cap is reached, calls do nothing and the connecting timeout ends
     * the attempt.
     */
    private void discoverServices(final BluetoothGatt bluetoothGatt, int maxDiscoverCount, long delay) {
        if (discoveringCount < maxDiscoverCount) {
            discoveringCount++;
            try {
                // Blocks the calling GATT callback thread for the delay: 50 ms after connect and
                // 500 ms on a retry. An interrupt only cuts the wait short.
                Thread.sleep(delay);
            } catch (Exception e) {
            }
            // Checked after the sleep because a timeout or close can end the connecting phase
            // while waiting.
            if (!isInConnectingProcess()) {
                LogUtil.w(TAG, "discoverServices() not executed, because not in connecting process");
                return;
            }

            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Convenience form: a null serviceUuid makes findService pick the first service that matches
     * any scan filter, with no forced chunking and with reliable write on.
     */
    public BleActionResultType executeAction(final int bleActionType, final BleDevice hwBleDevice, final ParcelUuid characteristicUUID,
                                             final byte[] data, CharacteristicActionCallback characteristicActionCallback) throws DeviceException {

        return executeAction(bleActionType, hwBleDevice, null, characteristicUUID, data, false, true, characteristicActionCallback);
    }

    /**
     * execute CRUD action on the BLE device
     *
     * @param bleActionType               BLE_ACTION_READ, SEND_DATA or SET_NOTIFICATION
     * @param characteristicUUID          UUID-parcel
     * @param hwBleDevice                 Already connected BLE device, e.g. taken from the callback method
     * @param data                        Data to sent: send_data, set_notification...
     * @param characteristicActionCallback Will be called when the action-command was finished
     */
    public BleActionResultType executeAction(final int bleActionType, final BleDevice hwBleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUUID,
                                             final byte[] data, final boolean forceSendDataInChunks, final boolean useReliableWrite,
                                             CharacteristicActionCallback characteristicActionCallback) throws DeviceException {

        // The name is resolved before validation so that every log line below, including the one
        // in the catch block, can use it.
        final String originBleActionTypeName = BleUtil.getBleActionTypeName(bleActionType);
        try {

            // Checks run in order: action type, missing send data, size, then Bluetooth power. An
            // invalid type is thrown and turned into EXCEPTION by the catch at the end.
            if (!BleUtil.isValidBleActionType(bleActionType)) {
                throw new DeviceException(ProgressErrorType.BLE_ERROR, "invalid bleActionType: " + bleActionType);
            } else if (data == null && bleActionType == 1) { // send data
                return BleActionResultType.NO_DATA;
            } else if (data != null && data.length > 509) {
                return BleActionResultType.DATA_TOO_BIG;
            } else if (!bleClient.getBleCore().btIsOn()) {
                return BleActionResultType.BLUETOOTH_IS_OFF;
            }

            // A device whose gatt is null yields no service and so GATT_SERVICE_NOT_FOUND. A null
            // hwBleDevice throws and ends as EXCEPTION.
            final BluetoothGattService gattService = findService(hwBleDevice.getBtGatt(), serviceUuid);

            if (gattService == null) {
                return BleActionResultType.GATT_SERVICE_NOT_FOUND;
            }

            final BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID.getUuid());


            if (gattCharacteristic == null) {
                LogUtil.w(TAG, "write characteristic error: characteristic not found");
                return BleActionResultType.CHARACTERISTIC_NOT_FOUND;
            }


            // Stored before the GATT call so the reply callback finds it. The chunk path below
            // replaces it for the duration of the chunks and puts it back after the last one.
            synchronized (syncCharacteristicActionCallback) {
                this.characteristicActionCallback = characteristicActionCallback;
            }
            boolean actionResult;
            if (bleActionType == 1) { // send data

                // An empty array is written as an empty value, so a zero-length payload still
                // produces a write.
                if (data.length > 0) {
                    gattCharacteristic.setValue(data);
                } else {
                    gattCharacteristic.setValue(new byte[]{});
                }

                // Ends any reliable write left pending by an earlier chunked send, so this new
                // value is not queued into that transaction.
                abortReliableWrite(hwBleDevice.getBtGatt());

                // Payloads of 18 bytes or less go straight to the single write below. Longer ones
                // are either chunked or first trigger an MTU request.
                if (data.length > MAX_WRITE_CHUNK_SIZE) {
                    // Chunking is used on Android 6.0 and older, or when the caller forces it. For
                    // example, 40 bytes become the chunks [0,18), [18,36) and [36,40).
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || forceSendDataInChunks) {
                        LogUtil.i(TAG,"sendDataInChunks...", LogUtil.createLogData("data.length: " + data.length));
                        return sendDataInChunks(bleActionType, hwBleDevice, gattCharacteristic, data, 0, useReliableWrite, characteristicActionCallback);
                    } else {
                        // use requestMtu to send all data in one-shot!
                        if (data.length > currentMtuSize - MTU_OVERHEAD_SIZE) {
                            synchronized (syncRequestMtuCallback) {
                                // The characteristic value is already set above, so this handler
                                // only has to write it once the MTU reply arrives. The write reply
                                // then reaches the action callback stored earlier.
                                this.requestMtuCallback = new RequestMtuCallback() {
                                    @Override
                                    public void onMtuChanged(BluetoothGatt gatt, int mtuSize, int status) {

                                        try {
                                            // The reported MTU is kept even when the status is not
                                            // success, and it decides later size checks.
                                            currentMtuSize = mtuSize;

                                            // Example: a granted MTU of 185 leaves 182 bytes, so a
                                            // 200-byte payload is reported as an error and nothing
                                            // is written.
                                            if (data.length > mtuSize - MTU_OVERHEAD_SIZE) {
                                                bleClient.getBleCallback().onBleError(
                                                        BleErrorType.BLE_SEND_DATA_ERROR, "onMtuChanged(), but new mtu-size (" + mtuSize + ") is lower than data.length " + data.length, null);
                                                return;
                                            }

                                            if (!hwBleDevice.getBtGatt().writeCharacteristic(gattCharacteristic)) {
                                                LogUtil.w(TAG, "write characteristic after mtuChanged failed",
                                                                            LogUtil.createLogData("write characteristic: " + characteristicUUID.toString() + "), value: " + BaseUtil.getPrettyString(gattCharacteristic.getValue())));

                                                bleClient.getBleCallback().onBleError(BleErrorType.BLE_SEND_DATA_ERROR,
                                                        "onMtuChanged(), writeCharacteristic failed()", null);
                                            } else {
                                                LogUtil.d(TAG,
                                                                            "mtuChanged to " + mtuSize + " (status: " + status + ")",
                                                                            LogUtil.createLogData("write characteristic: " + characteristicUUID.toString() + " OK, value: " + BaseUtil.getPrettyString(gattCharacteristic.getValue())));
                                            }
                                        } catch (Exception e) {
                                            bleClient.getBleCallback().onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "onMtuChanged(), writeCharacteristic failed error", e);
                                        }
                                    }
                                };
                            }
                            // OK here only means the MTU request was accepted. The write itself
                            // happens later in the handler, and its failures reach the listener
                            // through onBleError, not through this return value.
                            actionResult = hwBleDevice.getBtGatt().requestMtu(MAX_MTU_SIZE);
                            if (!actionResult) {
                                LogUtil.w(TAG, "BLE " + originBleActionTypeName + " requestMtu FAILED!");
                                return BleActionResultType.EXECUTE_ERROR;
                            } else {
                                LogUtil.d(TAG,"BLE ACTION " + originBleActionTypeName + ", requestMtu ( " + MAX_MTU_SIZE + " ) ok!");
                                return BleActionResultType.OK;
                            }
                        }
                    }
                }

                // Direct write for payloads that fit. The result comes back through
                // onCharacteristicWrite as type 1.
                actionResult = hwBleDevice.getBtGatt().writeCharacteristic(gattCharacteristic);
                if (actionResult) {
                    LogUtil.d(TAG,
                            "write characteristic: " + characteristicUUID.toString() + " OK",
                            LogUtil.createLogData("value: " + BaseUtil.getPrettyString(gattCharacteristic.getValue())));
                } else {
                    LogUtil.w(TAG,
                            "write characteristic: " + characteristicUUID.toString() + " failed, value: " + BaseUtil.getPrettyString(gattCharacteristic.getValue()));
                }
            } else if (bleActionType == 0) { // read
                // The value arrives later in onCharacteristicRead and is passed to the action
                // callback as type 0.
                actionResult = hwBleDevice.getBtGatt().readCharacteristic(gattCharacteristic);
            } else if (bleActionType == 2) { // set notification
                if (data == null || data.length < 1) {
                    throw new DeviceException(ProgressErrorType.BLE_ERROR, "no value for SET_NOTIFICATION provided");
                }
                // Only a first byte of exactly 1 enables notifications. Any other value disables
                // them.
                final boolean enable = data[0] == 1;
                if (!(hwBleDevice.getBtGatt().setCharacteristicNotification(gattCharacteristic, enable))) {
                    LogUtil.w(TAG, "BLE " + originBleActionTypeName + " ACTION FAILED, failed to enable notifications");
                    return BleActionResultType.EXECUTE_ERROR;
                }
                final List<BluetoothGattDescriptor> bluetoothGattDescriptors = gattCharacteristic.getDescriptors();

                if (bluetoothGattDescriptors == null || bluetoothGattDescriptors.size() < 1) {
                    throw new DeviceException(ProgressErrorType.BLE_ERROR, "BLE " + originBleActionTypeName + " ACTION FAILED, no descriptor found");
                }

                // Like the connect-time setup, the first descriptor is taken as the one to write.
                final BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattDescriptors.get(0);
                if (bluetoothGattDescriptor == null) {
                    throw new DeviceException(ProgressErrorType.BLE_ERROR, "BLE " + originBleActionTypeName + " ACTION FAILED, descriptor is null");
                }

                bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // The reply reaches the action callback as type 2 only once
                // descriptorWriteCallback is cleared, that is after the connecting phase has
                // ended.
                actionResult = hwBleDevice.getBtGatt().writeDescriptor(bluetoothGattDescriptor);
            } else {
                // Reached only for a type that isValidBleActionType accepts but that is none of 0,
                // 1 or 2.
                throw new DeviceException(ProgressErrorType.BLE_ERROR, "invalid ble-action type: " + bleActionType);
            }

            // Shared by the send, read and set-notification branches that did not return early.
            // false means the stack refused to queue the operation.
            if (!actionResult) {
                LogUtil.w(TAG, "BLE " + originBleActionTypeName + " ACTION FAILED!", LogUtil.createLogData("char.: " + characteristicUUID.toString() + ", data: " + BaseUtil.getPrettyString(data)));
                return BleActionResultType.EXECUTE_ERROR;
            } else {
                LogUtil.d(TAG, "BLE ACTION " + originBleActionTypeName + " OK", LogUtil.createLogData("char.: " + characteristicUUID.toString() + ", data: " + BaseUtil.getPrettyString(data)));
            }

            return BleActionResultType.OK;
        } catch (Exception e) {
            LogUtil.e(TAG, e, "BLE " + originBleActionTypeName + " ACTION error");
            return BleActionResultType.EXCEPTION;
        }
    }

    /**
     * Writes one chunk [fromPos, endPos) and installs a handler whose write reply sends the next
     * chunk, so chunks go out strictly one per reply. After the last chunk it either commits the
     * reliable write and waits for onReliableWriteCompleted, or reports straight to
     * allChunksWriteOkCallback.
     */
    private BleActionResultType sendDataInChunks(final int originBleActionType, final BleDevice hwBleDevice,
                                                 final BluetoothGattCharacteristic gattCharacteristic, final byte[] data, final int fromPos,
                                                 final boolean useReliableWrite, final CharacteristicActionCallback allChunksWriteOkCallback) {

        final int endPos;

        // The reliable write is opened only with the first chunk. beginReliableWrite does nothing
        // if one is already pending.
        if (fromPos == 0 && useReliableWrite) {
            beginReliableWrite(hwBleDevice.getBtGatt());
        }

        // Example: 40 bytes with fromPos 36 gives 54, which is past the end, so endPos is 40 and
        // the last chunk holds 4 bytes.
        int possibleEndPos = fromPos + MAX_WRITE_CHUNK_SIZE;
        if (possibleEndPos > data.length) {
            endPos = data.length;
        } else {
            endPos = possibleEndPos;
        }
        final byte[] newChunk = Arrays.copyOfRange(data, fromPos, endPos);

        gattCharacteristic.setValue(newChunk);
        synchronized (syncCharacteristicActionCallback) {
            // The caller's callback is held aside while chunking. Until the last chunk, write
            // replies drive the chunk sequence instead of reaching the caller.
            characteristicActionCallback = new CharacteristicActionCallback() {
                @Override
                public void onCharacteristicAction(int type, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    // Only replies of the same action type and the same characteristic UUID
                    // (compared case-insensitively) advance the chunks. Other replies are ignored.
                    if (originBleActionType == type) {
                        if (characteristic.getUuid().toString().toLowerCase().equals(gattCharacteristic.getUuid().toString().toLowerCase())) {

                            // The next chunk starts at this chunk's endPos. Nothing waits on its
                            // return value here, so a refused write is reported through
                            // onBleError.
                            if (endPos < data.length) {
                                if (sendDataInChunks(originBleActionType, hwBleDevice, characteristic, data, endPos, useReliableWrite, allChunksWriteOkCallback) != BleActionResultType.OK) {
                                    bleClient.getBleCallback().onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "sendDataInChunks() failed", null);
                                }
                            } else {
                                LogUtil.d(TAG, "onWrite chunk callback FINISHED",
                                        LogUtil.createLogData("status: " + status + ", (startPos: " + fromPos + ", endPos: " + endPos + ", data: " + new String(newChunk) + ")"));
                                synchronized (syncCharacteristicActionCallback) {
                                    // Restores the caller's callback and, for a reliable write,
                                    // records the characteristic that onReliableWriteCompleted
                                    // will report.
                                    characteristicActionCallback = allChunksWriteOkCallback;
                                    reliableWriteCharacteristic = useReliableWrite ? characteristic : null;
                                }

                                if (useReliableWrite) {
                                    // Commits all queued chunks at once. The pending flag is
                                    // cleared whether or not the commit was accepted.
                                    final boolean execResult = hwBleDevice.getBtGatt().executeReliableWrite();
                                    resetPendingsReliableWrite();

                                    if (!execResult) {
                                        // With no commit in flight, clearing this keeps a later
                                        // onReliableWriteCompleted from reporting to the caller.
                                        reliableWriteCharacteristic = null;
                                        bleClient.getBleCallback().onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "executeReliableWrite() failed", null);
                                    } else {
                                        LogUtil.v(TAG, "executeReliableWrite OK");
                                    }
                                } else {
                                    // Without a reliable write, the caller is told at once, with
                                    // the status of the last chunk's reply.
                                    allChunksWriteOkCallback.onCharacteristicAction(type, gatt, characteristic, status);
                                }
                            }
                        }
                    }
                }
            };
        }

        // A refused chunk aborts the open reliable write so the queued chunks are dropped. Only a
        // failure of the first chunk reaches executeAction's return value.
        if (!hwBleDevice.getBtGatt().writeCharacteristic(gattCharacteristic)) {
            LogUtil.w(TAG, "write characteristic chunk failed, abort reliable write (startPos: " + fromPos + ") OK", LogUtil.createLogData("(data: " + new String(newChunk)));
            if (useReliableWrite) {
                abortReliableWrite(hwBleDevice.getBtGatt());
            }
            return BleActionResultType.EXECUTE_ERROR;
        } else {
            LogUtil.d(TAG, "write characteristic chunk (startPos: " + fromPos + ") OK", LogUtil.createLogData("data: " + new String(newChunk)));
        }

        return BleActionResultType.OK;
    }

    /**
     * Opens a reliable write on the given gatt unless one is already pending, so chunk sends never
     * nest.
     */
    private void beginReliableWrite(BluetoothGatt hwBleDevice) {
        synchronized (this.syncReliableWrite) {
            if (!isPendingReliableWrite) {
                hwBleDevice.beginReliableWrite();
                isPendingReliableWrite = true;
            }
        }
    }

    /**
     * Does nothing unless a reliable write is pending. Below API 19, where the no-argument
     * abortReliableWrite does not exist, the pending queue is ended with executeReliableWrite
     * instead. The flag is cleared even when the gatt is null.
     */
    private void abortReliableWrite(final BluetoothGatt hwBleDevice) {
        synchronized (this.syncReliableWrite) {
            try {
                if (isPendingReliableWrite) {
                    if (hwBleDevice != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            hwBleDevice.abortReliableWrite();
                        } else {
                            hwBleDevice.executeReliableWrite();
                        }
                        LogUtil.d(TAG,"aborted reliable write");
                    }

                    resetPendingsReliableWrite();
                }
            } catch (Exception e) {
                LogUtil.w(TAG, e, "failed to abort reliable write");
            }
        }
    }

    /**
     * Clears only the local flag. It does not tell the stack anything.
     */
    private void resetPendingsReliableWrite() {
        synchronized (this.syncReliableWrite) {
            LogUtil.v(TAG, "resetPendingsReliableWrite");
            isPendingReliableWrite = false;
        }
    }

    /**
     * Also called by closeGatt, so an MTU reply after a close finds no handler.
     */
    public void removeOnMtuChangedCallback() {
        synchronized (this.syncRequestMtuCallback) {
            this.requestMtuCallback = null;
        }
    }

    /**
     * Remove this callback, right after the action was executed...
     */
    public void removeCharacteristicActionCallback() {
        // closeGatt calls this as well, so no reply after a close reaches an earlier caller's
        // handler.
        synchronized (this.syncCharacteristicActionCallback) {
            this.characteristicActionCallback = null;
        }
    }

    private BluetoothGattService findService(BluetoothGatt gatt) {
        return findService(gatt, null);
    }

    /**
     * Returns the first service, in the gatt's order, that matches. With a null serviceUuid, any
     * scan filter's service UUID counts and filters without one are skipped. Returns null for a
     * null gatt, a null service list, or no match. The collected UUID list is logged only on a
     * miss.
     */
    private BluetoothGattService findService(BluetoothGatt gatt, ParcelUuid serviceUuid) {
        if (gatt == null) {
            return null;
        }

        final List<BluetoothGattService> gattServiceList = gatt.getServices();
        final StringBuilder debugMsg = new StringBuilder("list: ");
        if (gattServiceList == null) {
            return null;
        }

        for (BluetoothGattService currService : gattServiceList) {
            if (currService == null) {
                continue;
            }
            debugMsg.append(currService.getUuid().toString());
            debugMsg.append(", ");
            if (serviceUuid == null) {
                // The filter list is read again for each service, so every service is checked
                // against all filters before the next service is considered.
                final List<BleScanFilter> bleScanFilters = bleClient.getBleScanner().getSettings().getBleScanFilterList();
                for (final BleScanFilter bleScanFilter : bleScanFilters) {
                    final ParcelUuid filterServiceUuid = bleScanFilter.getServiceUuid();
                    if (filterServiceUuid != null && currService.getUuid().toString().toLowerCase().equals(filterServiceUuid.toString().toLowerCase())) {
                        return currService;
                    }
                }
            } else {
                if (BaseUtil.equalsIgnoreCase(serviceUuid.toString(), currService.getUuid().toString())) {
                    return currService;
                }
            }
        }

        LogUtil.v(TAG, "findService(): service not found!", LogUtil.createLogData(debugMsg.toString()));

        return null;
    }

    /**
     * Ends connecting at once and cancels both pending timers. A connected device is disconnected
     * and closed when the DISCONNECTED callback arrives, or after 3 seconds otherwise. An
     * unconnected gatt is closed directly. With no gatt at all, ON_DISCONNECTED is sent with a
     * null device.
     */
    void destroyCurrentGattConnection() {
        synchronized (this.syncGattObject) {
            // -1 makes isInConnectingProcess false, so a late connection failure callback goes to
            // closeGatt instead of a retry.
            connectingTryCount = -1;
            gattConnectingHandler.removeCallbacksAndMessages(null);
            gattDisconnectingHandler.removeCallbacksAndMessages(null);
            connectingToGattServer = false;

            if (btServerGatt != null) {

                synchronized (syncIsDisconnecting) {
                    // A second call while a disconnect is pending returns here. closeGatt clears
                    // the flag.
                    if (this.isDisconnecting) {
                        LogUtil.d(TAG, "destroyCurrentGattConnection already disconnecting");
                        return;
                    } else {
                        this.isDisconnecting = true;
                    }
                }

                BluetoothDevice device = btServerGatt.getDevice();
                // The device is disconnected only when BluetoothManager lists it as connected.
                // Otherwise the gatt is closed right away, since no DISCONNECTED callback would
                // follow.
                boolean disconnectNeeded = device != null && isConnected(device.getAddress());
                if (disconnectNeeded) {
                    LogUtil.d(TAG, "btServerGatt.disconnect()..., connected device = " + device.getAddress());
                    // Fallback in case no DISCONNECTED callback arrives. closeGatt removes it when
                    // the callback does come.
                    this.gattDisconnectingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.w(TAG, "disconnectingTimeout --> force closing gatt");
                            closeGatt();
                        }
                    }, 3000);
                    try {
                        if (btServerGatt != null) {
                            // The reply arrives in onConnectionStateChange as DISCONNECTED outside
                            // the connecting phase, which then calls closeGatt.
                            btServerGatt.disconnect();
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG, e, "gatt.disconnect() error");
                    }
                } else {
                    LogUtil.d(TAG, "closeGatt directly..., no connected devices");
                    closeGatt();
                }
            } else {
                LogUtil.d(TAG, "destroyCurrentGattConnection not executed because no gatt");
                bleClient.getBleCallback().onUpdate(null, BleIntentType.ON_DISCONNECTED);
            }
        }
    }

    /**
     * Returns false for a null address, a missing BluetoothManager or any exception. Otherwise it
     * returns true only if the address matches a device connected on the GATT_SERVER profile.
     */
    private boolean isConnected(String address) {
        try {
            if (address == null) {
                LogUtil.w(TAG, "check isConnected --> no address");
                return false;
            }
            BluetoothManager bluetoothManager = bleClient.getBleCore().getBtManager();
            if (bluetoothManager == null) {
                LogUtil.w(TAG, "check isConnected --> no ble manager");
                return false;
            }
            LogUtil.d(TAG, "check isConnected --> address: " + address);
            List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
            for (BluetoothDevice device : deviceList) {
                if (device.getAddress().equals(address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG,e,"check isConnected error --> address: " + address);
        }
        return false;
    }

    /**
     * Resets callbacks, MTU, the reliable-write flag and the discovery count even when there is no
     * gatt. Only when a gatt exists does it close it, clear the disconnect state and send
     * ON_DISCONNECTED.
     */
    private void closeGatt() {
        synchronized (this.syncGattObject) {
            removeCharacteristicActionCallback();
            removeOnMtuChangedCallback();
            currentMtuSize = DEFAULT_MAX_MTU_SIZE;

            resetPendingsReliableWrite();

            this.discoveringCount = 0;

            // Without a gatt, no ON_DISCONNECTED is sent and isDisconnecting is left as it is.
            if (btServerGatt == null) {
                LogUtil.w(TAG, "closeGatt() --> no gatt");
                return;
            }

            LogUtil.v(TAG, "closeGatt()");

            this.gattDisconnectingHandler.removeCallbacksAndMessages(null);

            // Cancels the connecting timeout and ends the connecting phase, so callbacks arriving
            // after the close are ignored.
            endConnectingProcess();

            try {
                if (btServerGatt != null) {
                    btServerGatt.close();
                }
            } catch (Exception e) {
                LogUtil.w(TAG, e, "gatt.close() error");
            }

            // Built before the reference is cleared so that the listener receives the device of
            // the connection that just closed.
            final BleDevice device = new BleDevice(btServerGatt);
            setBtServerGatt(null);

            synchronized (this.syncIsDisconnecting) {
                this.isDisconnecting = false;
            }

            connectingToGattServer = false;
            bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_DISCONNECTED);
        }
    }

    /**
     * Public entry point. It checks the device, refuses while another connect is running or
     * Bluetooth is off, and arms the connecting timeout. The timeout is cancelled only by
     * endConnectingProcess (finished notification setup, close, or destroy) or by
     * destroyCurrentGattConnection.
     */
    boolean connectToGattServer(final BleDevice bleDevice) {

        if (bleDevice == null || bleDevice.getDevice() == null) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_ERROR, "no ble device", null);
            return false;
        } else if (connectingToGattServer) {
            // Already connecting to device
            LogUtil.w(TAG, "connectToGattServer() already connecting...");
            return false;
        } else if (!bleClient.getBleCore().btIsOn()) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLUETOOTH_OFF, "cannot connect to device, bt is off", null);
            return false;
        }

        connectingToGattServer = true;

        final int connectingTimeout = bleClient.getBleScanner().getSettings().getConnectingTimeoutMs();

        // Removes any older timeout so only the timer for this attempt can fire.
        gattConnectingHandler.removeCallbacksAndMessages(null);
        gattConnectingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.w(TAG, "connecting timeout after " + connectingTimeout + " ms");
                endConnectingProcess();

                try {
                    closeGatt(); // closeGatt in case we are at "CONNECTING" state
                } catch (Exception e) {
                    LogUtil.w(TAG, e, "failed to closeGatt");
                }

                bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_TIMEOUT, "connect timeout after " + connectingTimeout + " ms", null);
            }
        }, connectingTimeout);

        // false lets an existing gatt for the same address be reused through connect().
        return connectToGattServer(bleDevice.getDevice(), false);
    }

    /**
     * Also used for retries from onConnectionStateChange, which is why it counts the attempt here.
     * Before connecting it stops the scan and cancels discovery, and it always leaves btServerGatt
     * set to the new or reused gatt.
     */
    boolean connectToGattServer(final BluetoothDevice device, final boolean forceRecreateConnection) {
        // If we navigate this method, we MUST ensure that a gatt-object will be set with the btServerGatt setter!

        bleClient.getBleScanner().innerStopScan();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bleClient.getBleCore().getBtAdapter().cancelDiscovery();

        // A negative count (after destroy) starts at 1. Otherwise it increments: a fresh connect
        // goes from 0 to 1, and a first retry from 1 to 2.
        this.connectingTryCount = this.connectingTryCount < 0 ? 1 : this.connectingTryCount + 1;

        boolean reCreateConnection = true;
        currentMtuSize = DEFAULT_MAX_MTU_SIZE;

        synchronized (this.syncGattObject) {
            if (btServerGatt != null) {
                // The old gatt is closed and replaced when recreation is forced, an address is
                // missing, or the address differs. For the same device it reconnects through the
                // existing gatt instead.
                if (forceRecreateConnection || device.getAddress() == null || btServerGatt.getDevice() == null || !BaseUtil.equalsIgnoreCase(device.getAddress(), btServerGatt.getDevice().getAddress())) {
                    LogUtil.d(TAG, "connectGatt..., close old gatt first");
                    try {
                        // If close throws, the reference is not cleared here, but it is still
                        // replaced by the new gatt below.
                        btServerGatt.close();
                        setBtServerGatt(null);
                    } catch (Exception e) {
                        LogUtil.w(TAG, e, "gatt.close() error");
                    }
                } else {
                    LogUtil.d(TAG, "connectGatt..., try reconnect using existing gatt");
                    btServerGatt.connect();
                    reCreateConnection = false;
                }
            }
        }

        if (reCreateConnection) {
            final BluetoothGatt bluetoothGatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogUtil.d(TAG, "connectGatt..., transport-mode: TRANSPORT_LE");
                // autoConnect false asks for a direct connection. From API 23, TRANSPORT_LE keeps
                // dual-mode devices on the LE transport.
                bluetoothGatt = device.connectGatt(bleClient.getContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                LogUtil.d(TAG, "connectGatt..., transport-mode: TRANSPORT_AUTO");
                bluetoothGatt = device.connectGatt(bleClient.getContext(), false, mGattCallback);
            }

            setBtServerGatt(bluetoothGatt);
        }

        // Sent for both a new and a reused gatt. The result of the connect arrives later in
        // onConnectionStateChange.
        bleClient.getBleCallback().onUpdate(new BleDevice(btServerGatt), BleIntentType.ON_CONNECTING);

        // true only means a connect was started. Failures arrive through the callbacks and the
        // timeout.
        return true;
    }

    boolean isConnectingToGattServer() {
        return connectingToGattServer;
    }

    /**
     * This gatt-connection will still be alive
     */
    void disconnectFromGattServer(BluetoothGatt bluetoothGatt) {
        // Disconnects without closing. When the DISCONNECTED callback arrives outside the
        // connecting phase, onConnectionStateChange then runs closeGatt on the current gatt.
        if (bluetoothGatt == null) {
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_ERROR, "disconnectFromGattServer(), no gatt", null);
            return;
        }
        try {
            bluetoothGatt.disconnect();
        } catch (Exception e) {
            LogUtil.w(TAG, e, "gatt.disconnect() error");
            bleClient.getBleCallback().onBleError(BleErrorType.BLE_ERROR, "disconnectFromGattServer(), gatt.disconnect() error", e);
        }
    }

    /**
     * Single callback for every gatt created here. Android delivers these methods on a binder
     * thread, so the sleeps inside them block further GATT events until they return.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int lastStatus, int newState) {

            try {
                LogUtil.d(TAG, "onConnectionStateChanged to status: " + newState,
                        LogUtil.createLogData("lastStatus: " + lastStatus + ", connectingTryCount = " + connectingTryCount));

                final BleDevice device = new BleDevice(gatt);

                // DISCONNECTING is only announced. The checks below still run for this event.
                if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_DISCONNECTING);
                }

                // While connecting, a non-success status or a disconnect counts as a failed
                // attempt. With a recreate count of 3, attempts 1 and 2 retry and attempt 3
                // reports the error. The error path leaves the connecting timeout to close the
                // gatt.
                if (isInConnectingProcess() && (lastStatus != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)) {
                    LogUtil.w(TAG, "status != BluetoothGatt.GATT_SUCCESS", LogUtil.createLogData(lastStatus + ", newState: " + newState + ", connectingTryCount = " + connectingTryCount));

                    final int maxReconnectTryCount = bleClient.getBleScanner().getSettings().getRecreateConnectionCount();
                    if (connectingTryCount < maxReconnectTryCount) {
                        int delay = bleClient.getBleScanner().getSettings().getRecreateConnectionDelay();
                        if (delay > 0) {
                            // Blocks the callback thread for the configured delay before retrying.
                            Thread.sleep(delay);
                        }
                        connectToGattServer(gatt.getDevice(), bleClient.getBleScanner().getSettings().isForceRecreateConnection());
                    } else {
                        bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "error while connecting", null);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect outside the connecting phase releases the connection fully.
                    closeGatt();
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A connection that succeeds after the timeout or destroy has ended the
                    // connecting phase is only logged.
                    if ((gatt == null || !isInConnectingProcess())) {
                        LogUtil.w(TAG, "onConnectionStateChange()", LogUtil.createLogData("status: " + lastStatus + ", newState: " + newState + ", but gatt is null"));
                    } else {
                        bleClient.getBleCallback().onUpdate(device, BleIntentType.ON_CONNECTED);
                        // The first discovery runs 50 ms after connect and uses up one of the
                        // capped discovery attempts.
                        discoverServices(gatt, BleScanSettings.MAX_TRY_COUNT_DISCOVERING_SERVICES, 50);
                    }
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "unknown error while connecting", e);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            try {

                if (!isInConnectingProcess()) {
                    LogUtil.w(TAG, "BluetoothGattCallback - onServicesDiscovered, but not in connecting process");
                    return;
                }

                // A failed status is only logged. The service lookup below decides whether
                // discovery is retried.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.w(TAG, "BluetoothGattCallback - onServicesDiscovered, status not ok: " + status);
                }

                // Collects the characteristics of every service that was found, in the order of
                // the scan filters.
                final List<BluetoothGattCharacteristic> totalCharacteristics = new ArrayList<>();

                if (gatt == null) {
                    LogUtil.w(TAG, "sendOpenDoorCharacteristic failed!", LogUtil.createLogData("discoveringCount = " + discoveringCount));
                    bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "onServicesDiscovered(), but gatt is null", null);
                    return;
                }


                boolean serviceFound = false;
                List<BleScanFilter> bleScanFilters = bleClient.getBleScanner().getSettings().getBleScanFilterList();

                // A missing required service triggers a new discovery 500 ms later, within the
                // attempt cap, and stops this pass. A missing optional service is skipped.
                for (final BleScanFilter bleScanFilter : bleScanFilters) {
                    final BluetoothGattService bluetoothGattService = findService(gatt, bleScanFilter.getServiceUuid());

                    if (bluetoothGattService == null && bleScanFilter.isRequired()) {
                        LogUtil.w(TAG, "onServicesDiscovered --> service not found, but should have been listed. discoveringCount: " + discoveringCount);
                        discoverServices(gatt, BleScanSettings.MAX_TRY_COUNT_DISCOVERING_SERVICES, 500);
                        return;
                    } else if (bluetoothGattService != null) {
                        serviceFound = true;
                        totalCharacteristics.addAll(bluetoothGattService.getCharacteristics());
                    }
                }

                // Also covers an empty filter list or filters whose services are all optional and
                // absent.
                if (!serviceFound) {
                    LogUtil.w(TAG, "onServicesDiscovered --> NO service found. discoveringCount: " + discoveringCount);
                    discoverServices(gatt, BleScanSettings.MAX_TRY_COUNT_DISCOVERING_SERVICES, 500);
                    return;
                }

                // The MTU is raised before notification setup only when the configured size
                // exceeds the current one and the platform is API 21 or newer, where requestMtu
                // exists.
                final int requestMtuSize = bleClient.getBleScanner().getSettings().getRequestMtuSize();
                if (requestMtuSize > currentMtuSize && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtil.v(TAG, "onServicesDiscovered --> request MTU first...");
                    synchronized (syncRequestMtuCallback) {
                        // Setup continues whatever the reply's status, using the MTU it reports.
                        requestMtuCallback = new RequestMtuCallback() {
                            @Override
                            public void onMtuChanged(BluetoothGatt gatt, int mtuSize, int status) {
                                try {
                                    currentMtuSize = mtuSize;
                                    LogUtil.v(TAG, "onServicesDiscovered --> MTU requested!, mtu: " + mtuSize + ", status: " + status);
                                    handleOnServiceDiscoveredFinished(gatt, totalCharacteristics);
                                } catch (Exception e) {
                                    bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "onMtuChanged(), error, mtu " + mtuSize + ", status: " + status, e);
                                }
                            }
                        };
                        // If the request is refused, an error is reported and setup does not
                        // continue. The connecting timeout then ends the attempt.
                        if (!gatt.requestMtu(requestMtuSize)) {
                            LogUtil.w(TAG, "requestMtu FAILED! after discovering services");
                            bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "requestMtu failed", new Exception("requestMtuOk failed"));
                        }
                    }
                } else {
                    LogUtil.v(TAG, "onServicesDiscovered --> request MTU not required");
                    handleOnServiceDiscoveredFinished(gatt, totalCharacteristics);
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, "unknown error in onServicesDiscovered()", e);
            }
        }

        // Receives notifications. It drops empty values and forwards the rest to the listener
        // while holding the action callback lock, so forwarding is serialized with action replies.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            try {
                if (gatt == null) {
                    LogUtil.w(TAG, "onCharacteristicChanged, no gatt");
                    bleClient.getBleCallback().onBleError(BleErrorType.BLE_READ_DATA_ERROR, "onCharacteristicChanged, no gatt", null);
                    return;
                }

                final BleDevice hwBleDevice = new BleDevice(gatt);

                if (characteristic == null) {
                    LogUtil.w(TAG, "onCharacteristicChanged, no characteristic", LogUtil.createLogData("hwBleDevice = " + hwBleDevice.toString()));
                    bleClient.getBleCallback().onBleError(BleErrorType.BLE_READ_DATA_ERROR, "onCharacteristicChanged, no characteristic, hwBleDevice = " + hwBleDevice.toString(), null);
                    return;
                }

                LogUtil.d(TAG, "onCharacteristicChanged, characteristic",
                        LogUtil.createLogData(characteristic.getUuid().toString() + ", value (hex): " + BaseUtil.byteArrayToHex(characteristic.getValue()) + ", value (String): " + new String(characteristic.getValue())));

                final byte[] value = characteristic.getValue();

                if (value.length <= 0) {
                    return;
                }

                synchronized (syncCharacteristicActionCallback) {
                    onDataChanged(hwBleDevice, characteristic, value);
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_READ_DATA_ERROR, "unknown error in onCharacteristicChanged", e);
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {

            try {
                // The reply to a read started by executeAction is handed to the action callback as
                // type 0.
                super.onCharacteristicRead(bluetoothGatt, characteristic, status);

                LogUtil.d(TAG, "onCharacteristicRead, status: " + status,
                        LogUtil.createLogData(", characteristic:" + characteristic.getUuid().toString() + ", value: " + BaseUtil.getPrettyString(characteristic.getValue())));

                synchronized (syncCharacteristicActionCallback) {
                    if (characteristicActionCallback != null) {
                        // 0: read
                        characteristicActionCallback.onCharacteristicAction(0, bluetoothGatt, characteristic, status);
                    } else {
                        Log.d(TAG,"no onCharacteristicAction callback set!");
                    }
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_READ_DATA_ERROR, "error in onCharacteristicRead", e);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {

            try {
                super.onCharacteristicWrite(bluetoothGatt, characteristic, status);

                LogUtil.d(TAG, "onCharacteristicWrite, status: " + status,
                        LogUtil.createLogData(", characteristic:" + characteristic.getUuid().toString() + ", value: " + BaseUtil.getPrettyString(characteristic.getValue())));

                synchronized (syncCharacteristicActionCallback) {
                    if (characteristicActionCallback != null) {
                        // 1: send data
                        characteristicActionCallback.onCharacteristicAction(1, bluetoothGatt, characteristic, status);
                    } else {
                        LogUtil.d(TAG,"no onCharacteristicAction callback set!");
                    }
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_READ_DATA_ERROR, "error in onCharacteristicRead", e);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            try {
                super.onReliableWriteCompleted(gatt, status);

                LogUtil.d(TAG, "onReliableWriteCompleted, status: " + status);

                synchronized (syncCharacteristicActionCallback) {
                    final BluetoothGattCharacteristic characteristic = reliableWriteCharacteristic;
                    reliableWriteCharacteristic = null;
                    if (characteristic != null && characteristicActionCallback != null) {
                        // 1: send data
                        characteristicActionCallback.onCharacteristicAction(1, gatt, characteristic, status);
                    }
                }
            } catch (Exception e) {
                bleClient.getBleCallback().onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "error in onReliableWriteCompleted", e);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            try {
                super.onMtuChanged(gatt, mtu, status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.w(TAG, "onMtuChanged failed",
                            LogUtil.createLogData("mtu = " + mtu + ", status = " + status + "requestMtuCallback set: " + (requestMtuCallback != null)));
                }

                synchronized (syncRequestMtuCallback) {
                    if (requestMtuCallback != null) {
                        requestMtuCallback.onMtuChanged(gatt, mtu, status);
                        requestMtuCallback = null;
                    }
                }
            } catch (Exception e) {
                LogUtil.w(TAG, e, "unknown error in onMtuChanged, status: " + status + ", mtu: " + mtu);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(bluetoothGatt, descriptor, status);
            try {
                LogUtil.d(TAG, "onDescriptorWrite, status: " + status,
                        LogUtil.createLogData("characteristic: " + descriptor.getCharacteristic().getUuid().toString()));

                synchronized (syncWriteDescriptorCallbackHandler) {
                    if (descriptorWriteCallback != null) {
                        descriptorWriteCallback.onDescriptorWrite(bluetoothGatt, descriptor, status);
                        return;
                    }
                }

                synchronized (syncCharacteristicActionCallback) {
                    if (characteristicActionCallback != null) {
                        // 2: set notification
                        characteristicActionCallback.onCharacteristicAction(2, bluetoothGatt, descriptor.getCharacteristic(), status);
                    } else {
                        LogUtil.d(TAG,"no onCharacteristicAction callback set!");
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e, "error in onDescriptorWrite, status: " + status);
            }
        }
    };

    /**
     * Every change of btServerGatt goes through here under syncGattObject.
     */
    private void setBtServerGatt(BluetoothGatt btServerGatt) {
        synchronized (this.syncGattObject) {
            this.btServerGatt = btServerGatt;
        }
    }

    /**
     * Positive values mean a connect attempt is in progress. 0 comes from endConnectingProcess and
     * -1 from destroy.
     */
    private boolean isInConnectingProcess() {
        return this.connectingTryCount > 0;
    }

    /**
     * Ends the connecting phase: it resets the try count, allows a new connect, drops the
     * descriptor chain handler and cancels the connecting timeout. It does not touch the gatt or
     * the disconnect fallback timer.
     */
    private void endConnectingProcess() {
        this.connectingTryCount = 0;
        this.connectingToGattServer = false;
        synchronized (this.syncWriteDescriptorCallbackHandler) {
            this.descriptorWriteCallback = null;
        }
        this.gattConnectingHandler.removeCallbacksAndMessages(null);
    }
}
