package com.renrivo.android.utilities.ble.ride

/**
 * Callback object to receive ride's state events.
 */
interface DeviceStateCallback {

    /**
     * Called after the vehicle's power state has been changed.
     * @param on Indicates whether the vehicle is turned on (`true`) or not (`false`).
     */
    fun onPowerStateChange(on: Boolean)

    /**
     * Called after the vehicle's state has changed.
     * @param state Indicates the new state of the vehicle.
     */
    fun onDriveStateChange(state: DriveState)

    /**
     * Called after the vehicle's speed has been changed.
     * @param speed New speed of the vehicle
     */
    fun onSpeedChange(speed: Int)

    /**
     * Called after the aux states have been changed.
     * @param parkingLights Indicating the on/off state of the parking lights.
     * @param lowBeam Indicating the on/off state of the low beam.
     * @param speedLimit Indicating the on/off state of the speed limit.
     * @param heater Indicating the on/off state of the heater.
     * @param hazardLights Indicating the on/off state of the hazard lights.
     */
    fun onAuxStateChanged(parkingLights: Boolean, lowBeam: Boolean, speedLimit: Boolean,
                          heater: Boolean, hazardLights: Boolean)

    /**
     * Called after the battery state has been updated.
     */
    fun onBatteryStateChanged(batteryVoltage: Int, batteryPercentage: Int)

    /**
     * Called after the scooter's odometer has been updated.
     */
    fun onOdometerChanged(odo_meters: Int, trip_meters: Int, working_hours: Int)

    /**
     * Called when the state of an indicator has been changed.
     */
    fun onIndicatorChanged(breakFluid: Boolean, turnIndicatorRight: Boolean, turnIndicatorLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handBreak: Boolean, motorTemp: Boolean)

}
