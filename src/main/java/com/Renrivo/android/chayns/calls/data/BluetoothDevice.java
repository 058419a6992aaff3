/*
 * Describes a Bluetooth device by name, MAC address, a list of UUID strings, an int type, and
 * paired and connected flags. Name, address and connection state can change later. Type, UUIDs and
 * paired state are set only by the constructor.
 */
package com.Renrivo.android.chayns.calls.data;

import java.util.ArrayList;

public class BluetoothDevice {
    private String name;
    private String macAddress;
    private ArrayList<String> UUIDS;
    private int type;
    private boolean paired;
    private boolean connected;

    public BluetoothDevice(String name, String macAddress, ArrayList<String> uuids, int type, boolean paired, boolean connected){
        this.name = name;
        this.macAddress = macAddress;
        this.UUIDS = uuids;
        this.type = type;
        this.paired = paired;
        this.connected = connected;
    }

    public String getName(){
        return this.name;
    }

    public String getMacAddress(){
        return this.macAddress;
    }

    /**
     * Returns the list given to the constructor itself, so changes made through it show up in this
     * object.
     */
    public ArrayList<String> getUUIDS(){
        return this.UUIDS;
    }

    public int getType(){
        return this.type;
    }

    public boolean isPaired(){
        return this.paired;
    }

    public boolean isConnected(){
        return this.connected;
    }

    public void setConnected(boolean connected){
        this.connected = connected;
    }

    public void setMacAddress(String macAddress){
        this.macAddress = macAddress;
    }

    public void setName(String name){
        this.name = name;
    }
}
