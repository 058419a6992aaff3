/*
 * Describes one BLE peripheral, built from a scan result, an open GATT connection, or the extras
 * of a broadcast. Each source fills a different subset of fields: a scan gives device, RSSI, TX
 * power, advertised service UUIDs, service data and the time found; a GATT gives the connection
 * and its discovered services; broadcast extras give device, one service UUID, RSSI and TX power.
 * The INTENT_EXTRA_* keys are the broadcast format that BleClient writes and parse reads back.
 * Name and address always come from the wrapped BluetoothDevice.
 */
package com.Renrivo.labs.blescanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BleDevice {

    private static String TAG = "BleDevice";
    /**
     * These keys must match between BleClient's broadcast and parse; renaming one makes that extra
     * arrive missing.
     */
    static String INTENT_EXTRA_BTDEVICE = "btDevice";
    static String INTENT_EXTRA_SERVICEUUID = "serviceuUuid";
    static String INTENT_EXTRA_RSSI = "rssi";
    static String INTENT_EXTRA_TXPOWER = "txPower";
    static String INTENT_EXTRA_NAME = "name";
    static String INTENT_EXTRA_ADDRESS = "address";

    private BluetoothDevice btDevice;
    private int rssi;
    private int txPowerLevel;
    private List<ParcelUuid> serviceUuids;
    private Map<ParcelUuid, byte[]> serviceData;
    /**
     * Set only by the scan constructor; devices from other sources keep 0.
     */
    private long lastFound;
    private BluetoothGatt btGatt;
    private BluetoothGattCharacteristic characteristicToWrite;

    BleDevice(ScanResult scanResult) {
        this.btDevice = scanResult.getDevice();
        this.rssi = scanResult.getRssi();

        ScanRecord scanRecord = scanResult.getScanRecord();
        if(scanRecord != null) {
            this.txPowerLevel = scanRecord.getTxPowerLevel();
            this.serviceUuids = scanRecord.getServiceUuids();
            this.serviceData = scanRecord.getServiceData();
        } else {
            // Without a scan record the UUID list is still empty, not null, so code reading its
            // size works; TX power stays 0 and service data null.
            this.serviceUuids = new ArrayList<>();
        }
        lastFound = System.currentTimeMillis();
    }

    BleDevice(BluetoothDevice btDevice, String serviceUuid, int rssi, int txPowerLevel, String name, String address) {
        this.btDevice = btDevice;
        this.serviceUuids = new ArrayList<>();
        try {
            // A null or malformed UUID string throws and is skipped, leaving the list empty.
            this.serviceUuids.add(ParcelUuid.fromString(serviceUuid));
        } catch (Exception ignored) {

        }
        this.rssi = rssi;
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Returns null for a null intent, missing extras, fewer than six extras or any error.
     * BleClient adds six extras only when the device has a service UUID; with none it adds five,
     * so such a broadcast parses to null, as does one from sendSimpleBroadcast.
     */
    public static BleDevice parse(Intent intent) {
        if (intent != null && intent.getExtras() != null) {

            try {
                Bundle extras = intent.getExtras();
                if (extras.size() < 6) {
                    return null;
                }

                BluetoothDevice btDevice = null;
                String serviceUuidString = null;
                int rssi = -1;
                int txPowerLevel = -1;
                String name = null;
                String address = null;


                if (extras != null) {
                    btDevice = (BluetoothDevice) extras.getParcelable(BleDevice.INTENT_EXTRA_BTDEVICE);
                    serviceUuidString = extras.getString(BleDevice.INTENT_EXTRA_SERVICEUUID);
                    // getInt returns 0 for a missing key, so the -1 defaults above are
                    // overwritten.
                    rssi = extras.getInt(BleDevice.INTENT_EXTRA_RSSI);
                    txPowerLevel = extras.getInt(BleDevice.INTENT_EXTRA_TXPOWER);
                    name = extras.getString(BleDevice.INTENT_EXTRA_NAME);
                    address = extras.getString(BleDevice.INTENT_EXTRA_ADDRESS);
                }

                return new BleDevice(btDevice, serviceUuidString, rssi, txPowerLevel, name, address);

            } catch (Exception e) {
                Log.e(TAG, "parse, error: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * With a null gatt, device and service list stay null.
     */
    BleDevice(BluetoothGatt btGatt) {
        this.btGatt = btGatt;
        if (btGatt != null) {
            this.btDevice = btGatt.getDevice();
            this.serviceUuids = parseServiceUuids(btGatt);
        }
    }

    /**
     * Converts each discovered service UUID through its string form; a service that fails is
     * logged and left out, so a gatt with no discovered services yields an empty list.
     */
    private List<ParcelUuid> parseServiceUuids(BluetoothGatt gatt) {
        List<ParcelUuid> parcelUuids = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {

            try {
                parcelUuids.add(ParcelUuid.fromString(service.getUuid().toString()));
            } catch (Exception e) {
                Log.e(TAG, "parseServiceUuids, error: " + e.getMessage());
            }
        }

        return parcelUuids;
    }

    public String getAddress() {
        return btDevice.getAddress();
    }

    public String getName() {
        return btDevice.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    long getLastFound() {
        return lastFound;
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "address='" + btDevice.getAddress() + '\'' +
                ", name='" + btDevice.getName() + '\'' +
                ", rssi=" + rssi +
                '}';
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    /**
     * Compares lowercased UUID strings, so case does not matter; a null argument or a null UUID
     * list gives false.
     */
    public boolean hasServiceUuid(ParcelUuid serviceUuid) {

        if (serviceUuid == null) {
            return false;
        }

        if (serviceUuids != null) {
            for (ParcelUuid deviceServiceUuid : serviceUuids) {
                if (deviceServiceUuid.getUuid().toString().toLowerCase().equals(serviceUuid.toString().toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    BluetoothGatt getBtGatt() {
        return btGatt;
    }

    BluetoothDevice getDevice() {
        return btDevice;
    }

    /**
     * This class only stores the characteristic for other code in the package and never reads it
     * itself.
     */
    void setCharacteristicToWrite(BluetoothGattCharacteristic characteristicToWrite) {
        this.characteristicToWrite = characteristicToWrite;
    }

    BluetoothGattCharacteristic getCharacteristicToWrite() {
        return characteristicToWrite;
    }
}
