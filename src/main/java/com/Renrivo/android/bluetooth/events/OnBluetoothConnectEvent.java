/*
 * Immutable event holder that carries the Device given to its constructor and returns it unchanged
 * from getDevice.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.models.Device;

public class OnBluetoothConnectEvent
{
    private Device m_device;

    public OnBluetoothConnectEvent(Device device)
    {
        this.m_device = device;
    }

    public Device getDevice()
    {
        return m_device;
    }
}
