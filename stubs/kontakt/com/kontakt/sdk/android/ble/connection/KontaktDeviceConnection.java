// Stand-in for the Kontakt.io Android SDK (not served by any registry): GATT connection to a beacon, over Android's BluetoothGatt.
package com.kontakt.sdk.android.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Base64;

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

public class KontaktDeviceConnection {
    private final Context context;
    private final RemoteBluetoothDevice device;
    private final ConnectionListener listener;
    private BluetoothGatt gatt;
    private String pendingRequest;
    private WriteListener pendingListener;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onErrorOccured(status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnectionOpened();
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onConnected();
            } else {
                listener.onErrorOccured(status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            WriteListener writeListener = pendingListener;
            pendingListener = null;
            if (writeListener == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeListener.onWriteSuccess(new WriteListener.WriteResponse(System.currentTimeMillis() / 1000L, pendingRequest));
            } else {
                writeListener.onWriteFailure(ErrorCause.GATT_FAILURE);
            }
        }
    };

    KontaktDeviceConnection(Context context, RemoteBluetoothDevice device, ConnectionListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
    }

    public void connect() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = manager.getAdapter().getRemoteDevice(device.getAddress()).connectGatt(context, false, gattCallback);
    }

    public void close() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /** Writes the cloud's secure request (base64) to the beacon's writable characteristic. */
    public void applySecureConfig(String secureRequest, WriteListener writeListener) {
        if (gatt == null || secureRequest == null) {
            writeListener.onWriteFailure(ErrorCause.NOT_CONNECTED);
            return;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    pendingRequest = secureRequest;
                    pendingListener = writeListener;
                    characteristic.setValue(Base64.decode(secureRequest, Base64.NO_WRAP));
                    if (!gatt.writeCharacteristic(characteristic)) {
                        pendingListener = null;
                        writeListener.onWriteFailure(ErrorCause.GATT_FAILURE);
                    }
                    return;
                }
            }
        }
        writeListener.onWriteFailure(ErrorCause.NO_WRITABLE_CHARACTERISTIC);
    }

    public interface ConnectionListener {
        void onConnectionOpened();

        void onConnected();

        void onDisconnected();

        void onErrorOccured(int errorCode);
    }
}
