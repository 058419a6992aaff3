/*
 * Event holder for a pairing request that keeps the platform BluetoothDevice given at construction
 * and returns it from getDevice.
 */
package com.Renrivo.android.bluetooth.events;

import android.bluetooth.BluetoothDevice;

public class OnBluetoothPairingRequest
{
    private BluetoothDevice m_device;

    public OnBluetoothPairingRequest(BluetoothDevice device)
    {
        this.m_device = device;
    }

    public BluetoothDevice getDevice()
    {
        return m_device;
    }
}
