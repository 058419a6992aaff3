package com.renrivo.labs.deviceControlLibrary.DeviceBle;

/**
 * Called when the device has disconnected.
 */
public interface DisconnectCallback {
    void onDisconnected();
}
