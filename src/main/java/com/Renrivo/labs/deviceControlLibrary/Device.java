/*
 * Holds the state of one BLE device: address, name, connection state, signal strength, the raw and
 * parsed scan record, and device data. The second constructor copies these values from a
 * BleDevice. DeviceData is created lazily through the owning DeviceControlModule, so the module
 * must be supplied in both constructors. The module reference and the scan records are transient,
 * so Java serialization and Gson's default settings leave them out.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;

/**
 * This device class can be used as base class for your device implementations
 */
public class Device {
    /**
     * Used only to obtain fresh empty DeviceData in getData and resetData.
     */
    private transient final DeviceControlModule deviceControlModule;
    protected String mac = null;
    protected String name = null;
    protected DeviceConnectionState connectionState = DeviceConnectionState.DISCONNECTED;
    protected DeviceData data = null;
    protected Integer rssi = null;
    protected transient byte[] scanRecord = null;
    protected transient ScanRecord scanRecordObj = null;

    /**
     * Empty constructor
     */
    public Device(DeviceControlModule deviceControlModule) {
        this.deviceControlModule = deviceControlModule;
    }

    /**
     * DeviceImpl/BluetoothDevice constructor
     * @param bleDevice
     */
    public Device(DeviceControlModule deviceControlModule, BleDevice bleDevice, DeviceConnectionState state) {
        this.deviceControlModule = deviceControlModule;
        this.mac = bleDevice.getAddress();
        this.name = bleDevice.getName();
        this.connectionState = state;
        this.data = null;
        this.rssi = bleDevice.getRssi();
        this.setScanRecord(bleDevice.getScanRecord());
        this.setScanRecordObj(bleDevice.getScanRecordObj());
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public ScanRecord getScanRecordObj() {
        return scanRecordObj;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setScanRecord(byte[] scanRecord) { this.scanRecord = scanRecord; }

    public void setScanRecordObj(ScanRecord scanRecordObj) {
        this.scanRecordObj = scanRecordObj;
    }

    public DeviceConnectionState getConnectionState() {
        return this.connectionState;
    }

    public void setConnectionState(DeviceConnectionState state) {
        this.connectionState = state;
    }

    public DeviceData getData() {
        // On the first call with null data, the method asks the module for an empty instance and
        // caches it, so later calls return that same object. After setData(null), the next call
        // creates a new one.
        if(this.data == null){
            this.data = this.deviceControlModule.getEmptyDeviceData();
        }
        return this.data;
    }

    public void setData(DeviceData stationData) {
        this.data = stationData;
    }

    public boolean hasMac(String mac) {
        if(this.mac != null && mac != null)
        {
            // The comparison ignores case, so a stored "aa:bb" matches "AA:BB". A null on either
            // side gives false, not an exception.
            return this.mac.toUpperCase().equals(mac.toUpperCase());
        }
        return false;
    }

    public boolean hasName(String name) {
        if(this.name != null && name != null)
        {
            // Unlike hasMac, this comparison is exact and case-sensitive.
            return this.name.equals(name);
        }
        return false;
    }

    public boolean isMacSet() {
        // Both null and the empty string count as unset.
        return (this.mac != null && mac.length() > 0);
    }

    public boolean isNameSet() {
        return (this.name != null && this.name.length() > 0);
    }

    public void resetData() {
        // Data is replaced with a fresh empty instance rather than nulled. Only rssi and the raw
        // scan record are cleared; mac, name, connection state and scanRecordObj stay as they are.
        this.data = this.deviceControlModule.getEmptyDeviceData();
        this.rssi = null;
        this.scanRecord = null;
    }

    public void updateBluetoothName(final byte[] bluetoothName) {
        // new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android.
        String stationBluetoothName = new String(bluetoothName);
        this.name = stationBluetoothName;
    }
}
