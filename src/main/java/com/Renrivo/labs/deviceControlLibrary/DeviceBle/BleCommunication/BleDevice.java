package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device seen in a scan or reached over GATT; fields the source does not supply stay null.
 */
public class BleDevice {

    private BluetoothDevice btDevice;
    private Integer rssi;
    private List<ParcelUuid> serviceUuids;
    private byte[] scanRecord;
    private ScanRecord scanRecordObj;
    private BluetoothGatt btGatt;
    private BluetoothGattCharacteristic defaultCharacteristicToWrite;

    BleDevice(BluetoothDevice btDevice, int rssi, List<ParcelUuid> serviceUuids, byte[] scanRecord, ScanRecord scanRecordObj) {
        this.btDevice = btDevice;
        this.rssi = rssi;
        // A null service list becomes an empty one, so hasServiceUuid() can loop without a null
        // check.
        this.serviceUuids = serviceUuids != null ? serviceUuids : new ArrayList<ParcelUuid>();
        this.scanRecord = scanRecord;
        this.scanRecordObj = scanRecordObj;
    }

    /**
     * From GATT, rssi and the scan record stay null. The services are those btGatt holds now,
     * which is none before discovery.
     */
    public BleDevice(BluetoothGatt btGatt) {
        this.btGatt = btGatt;
        this.serviceUuids = new ArrayList<>();
        if (btGatt != null) {
            this.btDevice = btGatt.getDevice();
            for (BluetoothGattService service : btGatt.getServices()) {
                this.serviceUuids.add(new ParcelUuid(service.getUuid()));
            }
        }
    }

    public String getAddress() {
        return btDevice != null ? btDevice.getAddress() : null;
    }

    public String getName() {
        return btDevice != null ? btDevice.getName() : null;
    }

    /**
     * Integer, because it is null for a device built from GATT.
     */
    public Integer getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public ScanRecord getScanRecordObj() {
        return scanRecordObj;
    }

    public BluetoothGatt getBtGatt() {
        return btGatt;
    }

    public BluetoothDevice getDevice() {
        return btDevice;
    }

    public boolean hasMac(String mac) {
        // Ignores case, so upper- and lower-case hex digits give the same result.
        return getAddress() != null && mac != null && getAddress().equalsIgnoreCase(mac);
    }

    public boolean hasName(String name) {
        // Exact, case-sensitive match; a null name never matches.
        return getName() != null && getName().equals(name);
    }

    public boolean endsWithName(String name) {
        return getName() != null && name != null && getName().endsWith(name);
    }

    public boolean hasServiceUuid(ParcelUuid serviceUuid) {
        if (serviceUuid == null) {
            return false;
        }
        for (ParcelUuid deviceServiceUuid : serviceUuids) {
            // Both sides are compared as lowercase strings, so the case of the hex digits does not
            // matter.
            if (deviceServiceUuid.getUuid().toString().toLowerCase().equals(serviceUuid.toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public void setDefaultCharacteristicToWrite(BluetoothGattCharacteristic defaultCharacteristicToWrite) {
        this.defaultCharacteristicToWrite = defaultCharacteristicToWrite;
    }

    public BluetoothGattCharacteristic getDefaultCharacteristicToWrite() {
        return defaultCharacteristicToWrite;
    }

    /**
     * Compares the bytes; two null records count as unchanged. bleDevice must not be null.
     */
    boolean scanRecordChanged(BleDevice bleDevice) {
        return !Arrays.equals(scanRecord, bleDevice.getScanRecord());
    }

    /**
     * Keeps the device, the services and the GATT; replaces only the scan data and rssi.
     */
    void updateScanRecord(BleDevice bleDevice) {
        this.scanRecord = bleDevice.getScanRecord();
        this.scanRecordObj = bleDevice.getScanRecordObj();
        this.rssi = bleDevice.getRssi();
    }

    public LogData toLogData() {
        LogData logData = new LogData();
        logData.add("address", getAddress());
        logData.add("name", getName());
        logData.add("rssi", rssi);
        logData.add("scan_record", BaseUtil.byteArrayToHex(scanRecord));
        return logData;
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "address='" + getAddress() + '\'' +
                ", name='" + getName() + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
