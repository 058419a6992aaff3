/*
 * Holds the state of one BLE device: name, MAC address, model, setup key, connection and
 * keep-alive flags, binary-command support, and two optional flags for link and online status.
 * Every field can be changed through a setter. The class is Serializable, and since every field is
 * a String, boolean or Boolean, an instance can be written out as a whole. Three constructors
 * differ only in which flags they accept and which they default.
 */
package com.Renrivo.android.chayns.calls.data;

import java.io.Serializable;

public class BleDevice implements Serializable {

    private String name;
    private String macAddress;
    private String model;
    private String setupKey;
    private boolean connected;
    private boolean keepAlive;
    private boolean binaryCmdSupported;
    /**
     * linkDetected and online use Boolean so that null can mean unknown. Only the nine-argument
     * constructor or the setters give them a value.
     */
    private Boolean linkDetected;
    private Boolean online;


    /**
     * Takes the keep-alive and binary-command flags but leaves the two optional flags null.
     */
    public BleDevice(String name, String macAddress, String model, String setupKey, boolean connected, boolean keepAlive, boolean binaryCmdSupported) {
        this.name = name;
        this.macAddress = macAddress;
        this.model = model;
        this.connected = connected;
        this.setupKey = setupKey;
        this.keepAlive = keepAlive;
        this.binaryCmdSupported = binaryCmdSupported;
        this.linkDetected = null;
        this.online = null;
    }

    public BleDevice(String name, String macAddress, String model, String setupKey, boolean connected, boolean keepAlive, boolean binaryCmdSupported, Boolean linkDetected, Boolean online) {
        this.name = name;
        this.macAddress = macAddress;
        this.model = model;
        this.connected = connected;
        this.setupKey = setupKey;
        this.keepAlive = keepAlive;
        this.binaryCmdSupported = binaryCmdSupported;
        this.linkDetected = linkDetected;
        this.online = online;
    }

    /**
     * Shortest form: keep-alive and binary-command support default to false, and link and online
     * default to null.
     */
    public BleDevice(String name, String macAddress, String model, String setupKey, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        this.model = model;
        this.connected = connected;
        this.setupKey = setupKey;
        this.keepAlive = false;
        this.binaryCmdSupported = false;
        this.linkDetected = null;
        this.online = null;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the same model field as getModel, so setModel changes what both report.
     */
    public String getType() {
        return model;
    }

    public void setSetupKey(String setupKey) { this.setupKey = setupKey; }

    public String getSetupKey() { return setupKey; }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isBinaryCmdSupported() {
        return binaryCmdSupported;
    }

    public void setBinaryCmdSupported(boolean binaryCmdSupported) {
        this.binaryCmdSupported = binaryCmdSupported;
    }

    /**
     * May return null; unboxing the result into a boolean without a check throws
     * NullPointerException.
     */
    public Boolean getLinkDetected() {
        return linkDetected;
    }

    public void setLinkDetected(Boolean linkDetected) {
        this.linkDetected = linkDetected;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }
}
