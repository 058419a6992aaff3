/*
 * Manages one GATT client connection to a BLE peripheral: connecting with retries and a timeout,
 * finding the configured service, enabling notifications, and sending or receiving payloads split
 * into prefixed packets. Connecting runs on a background thread that stops scanning, then posts
 * connectGatt to the main looper; mGattCallback drives the rest, from connected to service
 * discovery to onConnected, or back into a retry or closeGatt on failure. Outgoing data first
 * requests an MTU sized to the payload; sendPartOfData then writes one packet at a time, each next
 * packet chained from the write callback and guarded by its own timeout. Incoming notifications
 * are reassembled by their first byte and handed to the connection callback as a string. Shared
 * state is the single btServerGatt, guarded by syncGattObject, plus the retry counters and the
 * one-shot write and MTU hooks that the GATT callback consumes.
 */
package com.Renrivo.labs.blescanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.Renrivo.labs.blescanner.enums.BleErrorInfo;
import com.Renrivo.labs.blescanner.enums.BleErrorType;
import com.Renrivo.labs.blescanner.enums.BleSendResultType;
import com.Renrivo.labs.blescanner.interfaces.BleConnectionCallback;
import com.Renrivo.labs.blescanner.interfaces.BleWriteDataCallback;
import com.Renrivo.labs.blescanner.interfaces.CharacteristicWriteCallback;
import com.Renrivo.labs.blescanner.interfaces.RequestMtuCallback;
import com.Renrivo.labs.blescanner.log.LogService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Holds at most one BluetoothGatt at a time; connectToGattServer refuses a second connect until
 * closeGatt clears connectingToGattServer.
 */
class BleConnection {

    private String TAG = "BleConnection";

    private final BleClient bleClient;
    /**
     * Number of discoverServices attempts for the current connection; compared against the maximum
     * passed to discoverServices and reset only in closeGatt or when that maximum is reached.
     */
    private int discoveringCount = 0;
    /**
     * Connect attempt counter: -1 after destroyCurrentGattConnection, 0 after a successful
     * discovery or closeGatt, and 1 to 3 while attempts run. Only values above 0 send a disconnect
     * or failure event into the retry branch of onConnectionStateChange.
     */
    private int connectingTryCount = 0;
    private boolean isConnecting;
    private boolean isDisconnecting;
    /**
     * The active GATT client; written under syncGattObject by setBtServerGatt and cleared by
     * closeGatt.
     */
    private BluetoothGatt btServerGatt;
    private BleConnectionCallback bleConnectionCallback;
    /**
     * Bound to the main looper so connectGatt is issued from the main thread; the no-argument
     * handlers below use the looper of the thread that constructs this object.
     */
    private final Handler connectHandler;
    /**
     * Holds the connecting timeout runnable; cleared on successful discovery, in closeGatt and in
     * destroyCurrentGattConnection.
     */
    private final Handler gattConnectingHandler = new Handler();
    /**
     * Holds the 5 s forced-close runnable posted by destroyCurrentGattConnection.
     */
    private final Handler gattDisconnectingHandler = new Handler();
    /**
     * Holds the per-packet 5 s write timeout; each new packet and each write callback clears it
     * first.
     */
    private final Handler sendDataHandler = new Handler();
    private final Handler discoverServicesHandler = new Handler();
    /**
     * Runs the step to the next packet after a successful write, outside the GATT callback.
     */
    private final Handler sendPartOfDataHandler = new Handler();
    Handler handler = new Handler();
    /**
     * Lock shared by setBtServerGatt, closeGatt and any caller of getSyncGattObject, so replacing
     * and closing the gatt do not interleave.
     */
    private Object syncGattObject;
    /**
     * Set when a connect begins and cleared only in closeGatt, so it stays true for the whole life
     * of a connection.
     */
    private boolean connectingToGattServer;
    /**
     * One-shot hook for the next onCharacteristicWrite; the GATT callback nulls it after calling
     * it, and the timeout and exception paths null it too.
     */
    private CharacteristicWriteCallback characteristicWriteCallback;
    /**
     * One-shot hook for the next onMtuChanged, set by sendData just before requestMtu.
     */
    private RequestMtuCallback requestMtuCallback;
    /**
     * Clamp limits for the MTU request; sendData asks for data length + 4 and sends newMtu - 4
     * data bytes per packet, so a granted MTU of 500 carries 496 data bytes plus one prefix byte.
     */
    private final static int MAX_MTU_SIZE = 500;
    private final static int MIN_MTU_SIZE = 24;
    /**
     * Largest payload sendData accepts; anything longer is refused with DATA_TOO_BIG.
     */
    private final static int MAX_DATA_SIZE = 2048;
    /**
     * First byte of every packet: 0 opens a multi-packet payload, 1 marks a payload that fits in
     * one packet, 2 a middle packet and 3 the last one.
     */
    private final static byte PREFIX_START_PCK = (byte) 0;
    private final static byte PREFIX_START_END_PCK = (byte) 1;
    private final static byte PREFIX_FOLLOWING_PCK = (byte) 2;
    private final static byte PREFIX_END_PCK = (byte) 3;

    BluetoothGatt getCurrentGatt() {
        return btServerGatt;
    }

    /**
     * Exposes the same lock that closeGatt and setBtServerGatt hold.
     */
    Object getSyncGattObject() {
        return syncGattObject;
    }

    /**
     * BleService.getContext() must already be available, since the main looper is taken from it;
     * the gatt starts out null.
     */
    BleConnection(BleClient bleClient) {
        this.bleClient = bleClient;
        this.connectHandler = new Handler(BleService.getContext().getMainLooper());
        syncGattObject = new Object();
        connectingToGattServer = false;
        setBtServerGatt(null);
    }

    /**
     * Joins the packet bodies in list order; an empty list yields an empty array.
     */
    private byte[] concatenateByteArrays(List<byte[]> bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] byteArray : bytes) {
            stream.write(byteArray, 0, byteArray.length);
        }
        return stream.toByteArray();
    }

    /**
     * Set when a 0 or 1 prefix arrives, so the logged read duration spans from the first packet to
     * delivery.
     */
    private long startTimeReadData;
    /**
     * Bodies of a multi-packet payload collected between a 0 prefix and a 3 prefix; cleared when a
     * new payload starts and after delivery.
     */
    private final List<byte[]> currentReadData = new ArrayList<>();
    private void onDataRead(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, List<byte[]> readData) {
        byte[] readBytes = concatenateByteArrays(readData);
        onDataRead(bleDevice, characteristic, readBytes);
    }

    private void onDataRead(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] readBytes) {
        // Decodes with the platform default charset; the logged data-length is the last
        // notification's value length, prefix byte included, not the joined size.
        String readChar = new String(readBytes);

        long durationExecMillisReadData = System.currentTimeMillis() - startTimeReadData;
        LogService.addInfoToLogs(TAG, "all data READ; device: " + bleDevice.toString() + "data: " + readChar + ", durationRead: " + durationExecMillisReadData  + "ms, data-length: " + characteristic.getValue().length);

        getConnectionCallback().onReadData(bleDevice, characteristic, readChar);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleDevice bleDevice = new BleDevice(gatt);

            // Only the intermediate states are reported here; connected and disconnected are
            // handled below.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    getConnectionCallback().onConnecting(bleDevice);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    getConnectionCallback().onDisconnecting(bleDevice);
                    break;
            }

            LogService.addInfoToLogs(TAG, "BluetoothGattCallback - onConnectionStateChange, status: " + status + ", newState: " + newState);

            // ::::::::::::::::::
            // CONNECT ERROR
            if (connectingTryCount > 0 && (newState == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)) {
                LogService.addWarningToLogs(TAG, "status != BluetoothGatt.GATT_SUCCESS: " + status +
                        ", newState: " + newState + ", connectingTryCount = " + connectingTryCount);

                // Trace: the first connect sets the count to 1; failures at 1 and 2 close this
                // gatt and reconnect the same device (count 2, then 3), and a failure at 3 reports
                // BLE_CONNECT_ERROR, closes and re-enables the adapter, so at most three
                // connectGatt calls are made.
                if (connectingTryCount < 3) {
                    // The failed gatt is closed before the new attempt replaces btServerGatt; the
                    // BluetoothDevice overload skips the connectingToGattServer guard and does not
                    // re-arm the connecting timeout, which keeps running from the first attempt.
                    gatt.close();
                    connectToGattServer(gatt.getDevice());
                }
                else {
                    getConnectionCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, BleErrorInfo.GATT_ERROR, null);
                    closeGatt();
                    bleClient.getBleScanner().reEnableBluetoothAdapter();
                }
                // Returning keeps a failed attempt out of the ordinary state handling below.
                return;
            }

            switch (newState) {
                // Reached on an ordinary disconnect, including after destroyCurrentGattConnection
                // set the count to -1; closeGatt then releases the gatt and reports
                // onDisconnected.
                case BluetoothProfile.STATE_DISCONNECTED:
                    closeGatt();
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // Discovery starts with a 100 ms wait; later retries from onServicesDiscovered
                    // wait 500 ms.
                    if(gatt != null)
                        discoverServices(gatt, BleScanSettings.MAX_TRY_COUNT_DISCOVERING_SERVICES,100);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogService.addInfoToLogs(TAG, "BluetoothGattCallback - onServicesDiscovered: " + status);

            if(gatt != null) {
                // check if services found are still set
                BluetoothGattService service = findService(gatt);
                // Success cancels the connecting timeout, enables notifications for the configured
                // read characteristics, and zeroes the try count so a later disconnect skips the
                // retry branch.
                if(service != null) {
                    gattConnectingHandler.removeCallbacksAndMessages(null);
                    BleDevice bleDevice = new BleDevice(gatt);
                    setGattReadCharacteristics(service, gatt);
                    connectingTryCount = 0;
                    getConnectionCallback().onConnected(bleDevice);
                }
                else {
                    // A missing service is retried until discoverServices reaches its maximum,
                    // after which it disconnects and the retry branch of onConnectionStateChange
                    // reconnects.
                    LogService.addWarningToLogs(TAG, "onServicesDiscovered --> service not found, discoveringCount: " + discoveringCount);
                    // call again discoverServices
                    discoverServices(gatt, BleScanSettings.MAX_TRY_COUNT_DISCOVERING_SERVICES, 500);
                }
            }
            else {
                LogService.addWarningToLogs(TAG, "sendOpenDoorCharacteristic failed!: discoveringCount = " + discoveringCount);
                getConnectionCallback().onBleError(BleErrorType.DISCOVER_SERVICES_ERROR, BleErrorInfo.NO_BLE_GATT, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any exception, including one from a null value, is reported as READ_DATA_ERROR with
            // EXCEPTION.
            try {
                if(gatt == null) {
                    LogService.addWarningToLogs(TAG, "onCharacteristicChanged, no gatt");
                    getConnectionCallback().onBleError(BleErrorType.READ_DATA_ERROR, BleErrorInfo.NO_BLE_GATT, null);
                    return;
                }

                BleDevice bleDevice = new BleDevice(gatt);

                if(characteristic == null) {
                    LogService.addWarningToLogs(TAG, "onCharacteristicChanged, no characteristic, bleDevice = " + bleDevice.toString());
                    getConnectionCallback().onBleError(BleErrorType.READ_DATA_ERROR, BleErrorInfo.NO_CHARACTERISTIC, null);
                    return;
                }


                    byte[] value = characteristic.getValue();
                    // recognize first byte
                    if(value.length <= 0) // prefix
                        return;


                    // Example: a payload sent with prefixes 0, 2, 3 is collected into
                    // currentReadData and delivered once at 3; a lone prefix 1 is delivered at
                    // once. Other prefix values are ignored.
                    byte prefixByte = value[0];
                    byte[] readBytes = Arrays.copyOfRange(value, 1, value.length); // cut first byte

                    Log.d(TAG, "read, prefixByte: " + prefixByte);

                    if(prefixByte == PREFIX_START_END_PCK) { // read immediately
                        startTimeReadData = System.currentTimeMillis();
                        onDataRead(bleDevice, characteristic, readBytes);
                    }
                    else if(prefixByte == PREFIX_START_PCK) {
                        startTimeReadData = System.currentTimeMillis();
                        // Clearing here drops any partial payload whose end packet never arrived.
                        currentReadData.clear();
                        // read at end
                        currentReadData.add(readBytes);
                    }
                    else if(prefixByte == PREFIX_FOLLOWING_PCK) // following packet
                        currentReadData.add(readBytes);
                    else if(prefixByte == PREFIX_END_PCK) {
                        // end packet
                        currentReadData.add(readBytes);
                        // read data now when multi-part data completets received
                        onDataRead(bleDevice, characteristic, currentReadData);
                        // Clearing after delivery means the next payload starts from an empty list
                        // even if its 0 packet is lost.
                        currentReadData.clear();
                    }

                }
                catch (Exception e) {
                    LogService.addErrorToLogs(TAG, "onCharacteristicChanged, readData error", e.getMessage());
                    getConnectionCallback().onBleError(BleErrorType.READ_DATA_ERROR, BleErrorInfo.EXCEPTION, e);
                }
        }

        // not used actually
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status: " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            LogService.addInfoToLogs(TAG, "onCharacteristicWrite: size: " + (characteristic != null ? characteristic.getValue().length : 0)  +", status: " + status);

            // Consumed once per write, so a repeated callback does not advance the packet chain
            // twice.
            if(characteristicWriteCallback != null) {
                characteristicWriteCallback.onCharacteristicWrite(gatt, characteristic, status);
                characteristicWriteCallback = null;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            super.onMtuChanged(gatt, newMtu, status);
            LogService.addInfoToLogs(TAG, "onMtuChanged, mtu = " + newMtu + ", status = " + status + "requestMtuCallback set: " + (requestMtuCallback != null));

            // Hands the granted MTU to sendData's hook once, which starts the packet chain.
            if(requestMtuCallback != null) {
                requestMtuCallback.onMtuChanged(gatt, newMtu, status);
                requestMtuCallback = null;
            }
        }
    };

    /**
     * Calls setCharacteristicNotification for each read characteristic UUID the settings list for
     * this service; UUIDs absent from the service are only logged.
     */
    private void setGattReadCharacteristics(BluetoothGattService service, BluetoothGatt gatt) {
        List<ParcelUuid> readCharacteristics = bleClient.getBleScanner().getSettings().getReadCharacteristics(service.getUuid());

        for(ParcelUuid serviceUuid : readCharacteristics) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(serviceUuid.getUuid());
            if(characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
            }
            else
                LogService.addWarningToLogs(TAG, "onServicesDiscovered, gatt read characteristic could not be found, uuid: " + serviceUuid.toString());
        }
    }

    /**
     * Returns the set callback, or a fresh no-op implementation when none is set, so callers never
     * need a null check.
     */
    BleConnectionCallback getConnectionCallback() {
        if(bleConnectionCallback == null) {
            return new BleConnectionCallback() {
                @Override
                public void onConnecting(BleDevice bleDevice) {

                }

                @Override
                public void onConnected(BleDevice bleDevice) {

                }

                @Override
                public void onDisconnecting(BleDevice bleDevice) {

                }

                @Override
                public void onDisconnected(BleDevice bleDevice) {

                }

                @Override
                public void onReadData(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, String data) {

                }

                @Override
                public void onBleError(BleErrorType type, BleErrorInfo error, Exception exception) {

                }
            };
        }
        else
            return bleConnectionCallback;
    }

    // discover all services of connected device
    private void discoverServices(final BluetoothGatt gatt, int discoverCountMax, final int discoverWaitingTime) {
        // Each call spends one attempt: it waits discoverWaitingTime via Util.sleep, then asks the
        // gatt to discover; the result arrives in onServicesDiscovered.
        if(discoveringCount < discoverCountMax) {
            discoveringCount++;

            Util.sleep(discoverWaitingTime);
            gatt.discoverServices();
        }
        else {
            // Setting the count to 1 makes the disconnect that follows take the retry branch of
            // onConnectionStateChange, which reconnects instead of only closing.
            connectingTryCount = 1;
            discoveringCount = 0;
            disconnectFromGattServer(gatt);
        }
    }

    /**
     * Checks run in order data, size, device, gatt, service, characteristic, each failure
     * reporting its own result type; only after all pass is the MTU requested and sending begun.
     */
    void sendData(BleDevice bleDevice, UUID charUuid, final byte[] data, BleWriteDataCallback writeDataCallback) {
        if(data == null) {
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.NO_DATA);
            return;
        }
        else if(data.length > MAX_DATA_SIZE) {
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.DATA_TOO_BIG);
            return;
        }

        // add 4 more byte for header, min byte length 24
        final int mtuBytes = (data.length + 4) > MAX_MTU_SIZE ? MAX_MTU_SIZE : (data.length + 4) <= MIN_MTU_SIZE ? MIN_MTU_SIZE : (data.length + 4);

        // The MTU asked for above is data length plus 4, clamped to 24..500: 10 bytes ask for 24,
        // 100 bytes ask for 104, and 2048 bytes ask for 500.
        if(bleDevice == null) {
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.NO_BLE_DEVICE);
            return;
        }
        if(bleDevice.getBtGatt() == null) {
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.NO_BLE_GATT);
            return;
        }

        try {
            BluetoothGattService service = findService(bleDevice.getBtGatt());
            if(service == null) {
                if(writeDataCallback != null)
                    writeDataCallback.onSendResult(BleSendResultType.GATT_SERVICE_NOT_FOUND);
                return;
            }

            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            if(characteristic == null) {
                LogService.addWarningToLogs(TAG, "sendOpenDoorCharacteristic: char not found!");
                if(writeDataCallback != null)
                    writeDataCallback.onSendResult(BleSendResultType.CHARACTERISTIC_NOT_FOUND);
                return;
            }

            // Each packet carries newMtu - 4 data bytes plus its prefix; with 1000 bytes and a
            // granted MTU of 500 that is 496, 496 and 8 bytes under prefixes 0, 2, 3. The granted
            // value, not the requested one, sets the size.
            requestMtuCallback = new RequestMtuCallback() {
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
                    sendPartOfData(bleDevice, characteristic, data, data, newMtu - 4, 0, System.currentTimeMillis(), writeDataCallback);
                }
            };

            // call onMtuChanged with value above if requestMtu was executed successfully
            boolean reqMtuResult = bleDevice.getBtGatt().requestMtu(mtuBytes);

            // A refused request clears the hook so a later MTU event cannot start sending this
            // data.
            if(!reqMtuResult) {
                LogService.addInfoToLogs(TAG, "bleDevice.getBtGatt().requestMtu("+mtuBytes+") failed.... reqMtuResult = " + reqMtuResult);
                requestMtuCallback = null;
                if(writeDataCallback != null)
                    writeDataCallback.onSendResult(BleSendResultType.SEND_ERROR);
            }
        }
        catch (Exception e) {
            LogService.addErrorToLogs(TAG, "sendCharacteristic error", e.getMessage());
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.EXCEPTION);
        }
    }


    /**
     * Writes the first packet of data, the not-yet-sent rest of completeData, and arranges the
     * remainder: the write callback either reports an error, posts the next slice with pckNumber +
     * 1, or reports OK when the last slice is done. Each packet has its own 5 s timeout that
     * reports TIMEOUT and disarms the chain.
     */
    private void sendPartOfData(final BleDevice bleDevice,
                                             final BluetoothGattCharacteristic targetCharacteristic,
                                             final byte[] completeData, final byte[] data, final int dataLengthPerPacket,
                                             final int pckNumber, final long startTime, final BleWriteDataCallback writeDataCallback) {
        targetCharacteristic.setValue(createSendDataWithPrefix(data, dataLengthPerPacket, pckNumber));

        // Written without a response from the peer.
        targetCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        characteristicWriteCallback = new CharacteristicWriteCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int statusCode) {
                // The write answered, so the pending timeout for this packet is cancelled.
                sendDataHandler.removeCallbacksAndMessages(null);

                if(writeDataCallback == null)
                    return;

                BleSendResultType resultType = statusCode == BluetoothGatt.GATT_SUCCESS ? BleSendResultType.OK : BleSendResultType.SEND_ERROR;

                if(resultType != BleSendResultType.OK) {
                    // a statuscode like status:133 indicates that max reached of 5 connected devices
                    LogService.addWarningToLogs(TAG, "writeDataCallback.onSendResult() failed status: " + statusCode + ", pckNumber: " + pckNumber + ", dataLengthPerPacket: " + dataLengthPerPacket +
                            ", durationExec: " + (System.currentTimeMillis() - startTime) + "ms, value: " + characteristic.getValue());

                    writeDataCallback.onSendResult(resultType);
                    return;
                }

                final BleSendResultType resultTypeCurrent = resultType;

                // Posting, even with no delay, lets the next write start after this GATT callback
                // returns.
                sendPartOfDataHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example with 1000 bytes at 496 per packet: after the first write 504
                        // remain, after the second 8, and after the third 8 - 496 is not above 0,
                        // so OK is reported.
                        if((data.length - dataLengthPerPacket) > 0) {
                            byte[] partOfData = Arrays.copyOfRange(data, dataLengthPerPacket, data.length);
                            // The next call takes the characteristic from this write callback and
                            // passes on the same completeData and startTime for the final log.
                            sendPartOfData(bleDevice, characteristic, completeData, partOfData, dataLengthPerPacket, pckNumber + 1, startTime, writeDataCallback);
                        }
                        else {
                            LogService.addInfoToLogs(TAG, "all data written; status: " + statusCode + ", pckNumber: " + pckNumber + ", dataLengthPerPacket: " + dataLengthPerPacket + ", durationExec: " + (System.currentTimeMillis() - startTime) + "ms, datalength: " + completeData.length);
                            // finish writing (successful)
                            writeDataCallback.onSendResult(resultTypeCurrent);
                        }
                    }
                }, 0);
            }
        };

        final int sendDataTimeoutMs = 5000;

        // inner timeout handler
        sendDataHandler.removeCallbacksAndMessages(null);
        // Only one packet timeout exists at a time; this posting replaces the one cleared just
        // before.
        sendDataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogService.addWarningToLogs(TAG, "send data timeout after " + sendDataTimeoutMs + " ms");
                characteristicWriteCallback = null;
                if(writeDataCallback != null)
                    writeDataCallback.onSendResult(BleSendResultType.TIMEOUT);
            }
        }, sendDataTimeoutMs);

        try {
            // A false result is only logged; if no write callback arrives, the packet timeout
            // reports TIMEOUT after 5 s.
            boolean result = bleDevice.getBtGatt().writeCharacteristic(targetCharacteristic);
            if(!result)
                LogService.addWarningToLogs(TAG, "bleDevice.getBtGatt().writeCharacteristic result: " + result);
        }
        catch (Exception e) {
            LogService.addErrorToLogs(TAG, "bleDevice.getBtGatt().writeCharacteristic error", e.getMessage());
            // Disarms both the write hook and the timeout so the failure is reported once.
            characteristicWriteCallback = null;
            sendDataHandler.removeCallbacksAndMessages(null);
            if(writeDataCallback != null)
                writeDataCallback.onSendResult(BleSendResultType.EXCEPTION);
        }
    }

    /**
     * Takes the first min(data.length, dataLengthPerPacket) bytes and prepends a prefix chosen by
     * whether they finish data and whether pckNumber is 0: fits and first gives 1, fits and later
     * gives 3, more left and first gives 0, more left and later gives 2. Example: 600 bytes at 496
     * yield [0 + 496 bytes], then the 104-byte rest yields [3 + 104 bytes].
     */
    private byte[] createSendDataWithPrefix(byte[] data, int dataLengthPerPacket, int pckNumber) {
        byte[] prefixByteArray = new byte[1];
        byte[] slicedData = Arrays.copyOfRange(data, 0, data.length < dataLengthPerPacket ? data.length : dataLengthPerPacket);
        byte[] completeData = new byte[slicedData.length + 1];

        if(data.length <= dataLengthPerPacket)
            prefixByteArray[0] = pckNumber <= 0 ? PREFIX_START_END_PCK : PREFIX_END_PCK;
        else
            prefixByteArray[0] = pckNumber <= 0 ? PREFIX_START_PCK : PREFIX_FOLLOWING_PCK;

        // add prefix byte on left side
        System.arraycopy(prefixByteArray, 0, completeData, 0, 1);
        // add data to right side
        System.arraycopy(slicedData, 0, completeData, 1, slicedData.length);
        return completeData;
    }

    /**
     * Returns the first gatt service whose UUID matches, ignoring case, a service UUID from the
     * scan filters; filters without a service UUID are skipped, and null is returned for no gatt,
     * no service list or no match.
     */
    private BluetoothGattService findService(BluetoothGatt gatt) {
        if(gatt == null)
            return null;

        List<BluetoothGattService> gattServices = gatt.getServices();
        if(gattServices == null) {
            return null;
        }

        BluetoothGattService service;

        // Collects every service UUID seen, for the not-found warning.
        String list = "list: ";

        for (BluetoothGattService gattService : gattServices) {
            service = gattService;
            if(service != null)
                list += service.getUuid().toString() + ", ";

            List<ScanFilter> scanFilters = bleClient.getBleScanner().getSettings().getScanFilterList();
            for(ScanFilter scanFilter : scanFilters) {
                ParcelUuid serviceUuid = scanFilter.getServiceUuid();
                if(serviceUuid == null)
                    continue;


                if(service.getUuid().toString().toLowerCase().equals(serviceUuid.toString().toLowerCase())) {
                    return service;
                }
            }
        }
        LogService.addWarningToLogs(TAG, "findService: service not found!: " + list);
        return null;
    }

    /**
     * Tears down the current connection: it cancels pending timeouts, sets the try count to -1 so
     * the coming disconnect is not treated as a failed attempt, and either disconnects a device
     * still connected or closes at once.
     */
    void destroyCurrentGattConnection(boolean closeTimeout, boolean bluetoothAdapterResetIfNoConnectedDevices) {

        connectingTryCount = -1;
        sendDataHandler.removeCallbacksAndMessages(null);
        gattConnectingHandler.removeCallbacksAndMessages(null);
        gattDisconnectingHandler.removeCallbacksAndMessages(null);

        // With no gatt, listeners still get onDisconnected, with a null device.
        if(btServerGatt == null) {
            LogService.addWarningToLogs(TAG, "destroyCurrentGattConnection not executed because no gatt");
            getConnectionCallback().onDisconnected(null);
            return;
        }

        // A second call while a disconnect is pending returns; isDisconnecting is cleared only by
        // closeGatt.
        if(isDisconnecting) {
            LogService.addWarningToLogs(TAG, "destroyCurrentGattConnection already disconnecting");
            return;
        }

        isDisconnecting = true;

        BluetoothDevice device = btServerGatt.getDevice();

        // Asks the BluetoothManager whether the peer is still connected; a missing address or a
        // lookup failure counts as not connected.
        boolean isStillConnected = device != null && isConnected(device.getAddress());

        if(isStillConnected) {
            LogService.addInfoToLogs(TAG, "btServerGatt.disconnect()..., connected device = " + device.getAddress());

            final Runnable disconnectingTimeout = new Runnable() {
                @Override
                public void run() {
                    LogService.addWarningToLogs(TAG, "disconnectingTimeout --> force closing gatt");
                    closeGatt();
                }
            };

            // If no disconnect event arrives within 5 s, the gatt is closed anyway; closeGatt
            // cancels this runnable when the event arrives first.
            gattDisconnectingHandler.postDelayed(disconnectingTimeout, 5000);

            try {
                btServerGatt.disconnect();
            }
            catch (Exception e) {
                LogService.addErrorToLogs(TAG, "gatt.disconnect() error", e.getMessage());
                getConnectionCallback().onBleError(BleErrorType.GATT_DISCONNECT_ERROR, BleErrorInfo.EXCEPTION, e);
            }
        }
        else {
            LogService.addWarningToLogs(TAG, "closeGatt directly..., no connected devices");
            closeGatt();
        }
    }

    /**
     * Looks the address up, by exact string match, among the devices the BluetoothManager lists as
     * connected for GATT_SERVER.
     */
    private boolean isConnected(String address) {
        try {
            if (address == null) {
                LogService.addWarningToLogs(TAG, "check isConnected --> no address");
                return false;
            }

            if (bleClient.getBleCore().getBtManager() == null) {
                LogService.addWarningToLogs(TAG, "check isConnected --> no ble manager");
                return false;
            }

            LogService.addInfoToLogs(TAG, "check isConnected --> address: " + address);

            List<BluetoothDevice> connectedBluetoothDevices = bleClient.getBleCore().getBtManager().getConnectedDevices(BluetoothProfile.GATT_SERVER);

            for (BluetoothDevice bluetoothDevice : connectedBluetoothDevices) {
                if (bluetoothDevice.getAddress().equals(address))
                    return true;
            }

        }
        catch (Exception e) {
            LogService.addErrorToLogs(TAG, "check isConnected --> address: " + address, e.getMessage());
        }

        return false;
    }

    /**
     * Releases the gatt under its lock: it cancels all pending timeouts, resets both counters and
     * the disconnecting and connecting flags, closes the gatt and reports onDisconnected. A second
     * call finds no gatt and only logs.
     */
    private void closeGatt() {
        synchronized (syncGattObject) {
            if (btServerGatt == null) {
                LogService.addWarningToLogs(TAG, "closeGatt() --> no gatt");
                return;
            }

            LogService.addInfoToLogs(TAG, "closeGatt() starts...");

            sendDataHandler.removeCallbacksAndMessages(null);
            gattConnectingHandler.removeCallbacksAndMessages(null);
            gattDisconnectingHandler.removeCallbacksAndMessages(null);

            discoveringCount = 0;
            connectingTryCount = 0;

            try {
                btServerGatt.close();
            } catch (Exception e) {
                LogService.addErrorToLogs(TAG, "gatt.close() error", e.getMessage());
                getConnectionCallback().onBleError(BleErrorType.GATT_CLOSE_ERROR, BleErrorInfo.EXCEPTION, e);
            }

            // The device is built from the gatt before the field is cleared, so listeners still
            // learn which peer went away.
            BleDevice bleDevice = new BleDevice(btServerGatt);
            btServerGatt = null;
            isDisconnecting = false;
            connectingToGattServer = false;

            LogService.addInfoToLogs(TAG, "closeGatt() --> gatt fully disconnected");

            getConnectionCallback().onDisconnected(bleDevice);
        }
    }

    /**
     * Entry point for a new connection: rejects a missing device and any call while a connection
     * is active, then arms the connecting timeout from the settings and starts the attempt. The
     * timeout runs until onServicesDiscovered succeeds or the connection is torn down; if it fires
     * it reports CONNECTION_TIMEOUT and destroys the connection.
     */
    boolean connectToGattServer(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            getConnectionCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, BleErrorInfo.NO_BLE_DEVICE, null);
            return false;
        }

        if(connectingToGattServer) {
            LogService.addInfoToLogs(TAG, "connectToGattServer() already connecting...");
            return false;
        }

        this.connectingToGattServer = true;

        final int connectingTimeout = bleClient.getBleScanner().getSettings().getConnectingTimeoutMs();

        gattConnectingHandler.removeCallbacksAndMessages(null);

        // set connection timeout handler
        gattConnectingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogService.addWarningToLogs(TAG, "connecting timeout after " + connectingTimeout + " ms");
                getConnectionCallback().onBleError(BleErrorType.BLE_CONNECT_ERROR, BleErrorInfo.CONNECTION_TIMEOUT, null);
                destroyCurrentGattConnection(true, true);
            }
        }, connectingTimeout);

        return connectToGattServer(bleDevice.getDevice());
    }

    /**
     * Runs one attempt on a new thread: it stops the scan, waits 100 ms, cancels discovery, bumps
     * the try count, then posts connectGatt with autoConnect false to the main looper 10 ms later.
     * It returns true at once; the outcome comes through mGattCallback.
     */
    boolean connectToGattServer(final BluetoothDevice btDevice) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                bleClient.getBleScanner().innerStopScan(4);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LogService.addInfoToLogs(TAG, "btDevice.connectGatt()... isDiscovering: " + bleClient.getBleCore().getBtAdapter().isDiscovering() + ", cancelDiscovery...");
                bleClient.getBleCore().getBtAdapter().cancelDiscovery();
                LogService.addInfoToLogs(TAG, "cancelDiscovery executed: isDiscovering: " + bleClient.getBleCore().getBtAdapter().isDiscovering());
                try {
                    LogService.addInfoToLogs(TAG, "btDevice.connectGatt()...");
                    // A negative count, left by destroyCurrentGattConnection, restarts at 1;
                    // otherwise the attempt number rises by one.
                    connectingTryCount = connectingTryCount < 0 ? 1 : connectingTryCount + 1;

                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGatt bluetoothGatt = btDevice.connectGatt(BleClient.getContext(), false, mGattCallback);
                            // The new gatt replaces btServerGatt under the gatt lock.
                            setBtServerGatt(bluetoothGatt);
                        }
                    }, 10);

                } catch (Exception e) {
                    LogService.addErrorToLogs(TAG, "connectGatt error: ", e.getMessage());
                    getConnectionCallback().onBleError(BleErrorType.GATT_CONNECT_ERROR, BleErrorInfo.EXCEPTION, null);
                    destroyCurrentGattConnection(true, true);
                }
            }
        }).start();

        return true;
    }

    /**
     * True from the start of a connect until closeGatt, so it also covers an established
     * connection.
     */
    boolean isConnectingOrConnectedToGattServer() {
        return connectingToGattServer;
    }

    /**
     * Only requests a disconnect; what follows is decided when the disconnected state reaches
     * onConnectionStateChange.
     */
    void disconnectFromGattServer(BluetoothGatt gatt) {

        if (gatt == null) {
            getConnectionCallback().onBleError(BleErrorType.GATT_DISCONNECT_ERROR, BleErrorInfo.NO_BLE_GATT, null);
            return;
        }

        try {
            gatt.disconnect();
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "gatt.disconnect() error", e.getMessage());
            getConnectionCallback().onBleError(BleErrorType.GATT_DISCONNECT_ERROR, BleErrorInfo.EXCEPTION, e);
        }
    }

    private void setBtServerGatt(BluetoothGatt btServerGatt) {
        synchronized (syncGattObject) {
            this.btServerGatt = btServerGatt;
        }
    }

    /**
     * Passing null makes getConnectionCallback fall back to the no-op callback.
     */
    void setConnectionCallback(BleConnectionCallback connectionCallback) {
        this.bleConnectionCallback = connectionCallback;
    }
}
