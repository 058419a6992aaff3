/*
 * Immutable record of a device's name and MAC address plus a connectionOk flag. isConnected
 * returns that flag under a different name, and nothing changes it after construction.
 */
package com.Renrivo.android.chayns.calls.data;

public class ConnectedBluetoothDevice {
    private String name;
    private String macAddress;
    private boolean connectionOk;

    public ConnectedBluetoothDevice(String name, String macAddress, boolean connectionOk){
        this.name = name;
        this.macAddress = macAddress;
        this.connectionOk = connectionOk;
    }

    public String getName(){
        return this.name;
    }

    public String getMacAddress(){
        return this.macAddress;
    }

    public boolean isConnected(){
        return this.connectionOk;
    }
}
