/*
 * Carries a BLE error as public nullable fields: a text plus four flags for location permission,
 * Bluetooth permission, activating Bluetooth and restarting the phone. A null flag means unset,
 * which is distinct from false.
 */
package com.Renrivo.android.chayns.calls.data;

public class BleError {
    public String errorText = null;
    public Boolean locationPermissionsNeeded = null;
    public Boolean bluetoothPermissionsNeeded = null;
    public Boolean activateBluetooth = null;
    public Boolean phoneRestartNeed = null;

    public BleError(Boolean locationPermissionsNeeded, Boolean bluetoothPermissionsNeeded, Boolean activateBluetooth, Boolean phoneRestartNeed, String errorText){
        this.locationPermissionsNeeded = locationPermissionsNeeded;
        this.bluetoothPermissionsNeeded = bluetoothPermissionsNeeded;
        this.activateBluetooth = activateBluetooth;
        this.phoneRestartNeed = phoneRestartNeed;
        this.errorText = errorText;
    }
}
