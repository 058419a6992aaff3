/*
 * Event holder carrying the Device given at construction; getScanFinished does not depend on that
 * device and always returns the fixed text held in its private ACTION_DISCOVERY_FINISHED field.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.models.Device;

/** Ein Bluetooth Gerät wurde gefunden.
 */
public class OnBluetoothDeviceFoundEvent
{
    private String ACTION_DISCOVERY_FINISHED = "ACTION_DISCOVERY_FINISHED";
    private Device m_device;

    public OnBluetoothDeviceFoundEvent(Device device)
    {
        this.m_device = device;
    }

    public Device getDevice()
    {
        return m_device;
    }

    public String getScanFinished(){
        return ACTION_DISCOVERY_FINISHED;
    }
}
