/*
 * Holds the riding settings as a mutable value object: a maximum speed, a drive mode and four
 * on/off options. All are given to the constructor and can be changed afterwards through setters.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.DriveMode;

public class RideSetData {
    private int maxSpeed;
    private boolean skateStartNecessary;

    private DriveMode driveMode;

    private boolean cruiseEnabled;
    private boolean threeGearEnable;
    private boolean forward;

    /**
     * Stores each argument as given, with no range check on maxSpeed and no null check on
     * driveMode, so any limits must come from the caller.
     */
    public RideSetData(int maxSpeed,boolean skateStartNecessary,DriveMode driveMode,boolean cruiseEnabled,boolean threeGearEnable,boolean forward) {
        this.maxSpeed = maxSpeed;
        this.skateStartNecessary = skateStartNecessary;
        this.driveMode = driveMode;
        this.cruiseEnabled = cruiseEnabled;
        this.threeGearEnable = threeGearEnable;
        this.forward = forward;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Setters change this instance in place, so a RideSetData shared between callers sees every
     * update.
     */
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public boolean isSkateStartNecessary() {
        return skateStartNecessary;
    }

    public void setSkateStartNecessary(boolean skateStartNecessary) {
        this.skateStartNecessary = skateStartNecessary;
    }

    /**
     * Returns the stored DriveMode reference, which is null if null was passed in.
     */
    public DriveMode getDriveMode() {
        return driveMode;
    }

    public void setDriveMode(DriveMode driveMode) {
        this.driveMode = driveMode;
    }


    public boolean isCruiseEnabled() {
        return cruiseEnabled;
    }

    public void setCruiseEnabled(boolean cruiseEnabled) {
        this.cruiseEnabled = cruiseEnabled;
    }

    public boolean isThreeGearEnable() {
        return threeGearEnable;
    }

    public void setThreeGearEnable(boolean threeGearEnable) {
        this.threeGearEnable = threeGearEnable;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }
}
