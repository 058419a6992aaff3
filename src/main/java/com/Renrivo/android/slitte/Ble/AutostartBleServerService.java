package com.Renrivo.android.slitte.Ble;

/**
 * The ble server as a service that is started on its own rather than bound.
 */
public class AutostartBleServerService extends BleServerService
{
}
