/*
 * Describes the outcome of one BLE command. The command code is fixed by the constructor and has
 * no setter. The result code, access point, device and WLAN MAC address are filled in through
 * setters afterwards.
 */
package com.Renrivo.android.chayns.calls.data;

public class BleResult {
    private BleAccessPoint accessPoint;
    /**
     * Stays 0 until setResult is called. The reference fields stay null until their setters run,
     * so callers must check them before use.
     */
    private int result;
    private int command;
    private BleDevice bleDevice;
    private String wlanMacAddress = null;

    public BleResult(int command) {
        this.command = command;
    }

    public BleAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(BleAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public int getCommand() {
        return command;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public String getWlanMacAddress() {
        return wlanMacAddress;
    }

    public void setWlanMacAddress(String newWlanMacAddress) {
        this.wlanMacAddress = newWlanMacAddress;
    }
}
