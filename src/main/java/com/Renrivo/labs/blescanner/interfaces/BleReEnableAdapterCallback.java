package com.Renrivo.labs.blescanner.interfaces;

/**
 * Has a single abstract method, so it can be written as a lambda.
 */
public interface BleReEnableAdapterCallback {
    /**
     * Called when Bluetooth is enabled again.
     */
    public void onReEnabled();
}
