/*
 * Pairs a list of BLE devices with an int status. Before the setters run, getDevices returns null
 * and getBleStatus returns 0. setDevices keeps the caller's list object itself.
 */
package com.Renrivo.android.chayns.calls.data;

import java.util.List;

public class BleServerResponse {
    private List<BleDevice> bleDevices = null;
    private int bleStatus = 0;

    public BleServerResponse() {
    }

    public List<BleDevice> getDevices() {
        return this.bleDevices;
    }

    public void setDevices(List<BleDevice> devices) {
        bleDevices = devices;
    }

    public int getBleStatus() {
        return this.bleStatus;
    }

    public void setBleStatus(int status) {
        this.bleStatus = status;
    }
}
