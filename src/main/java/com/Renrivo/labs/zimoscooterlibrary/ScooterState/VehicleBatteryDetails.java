/*
 * Collects battery readings for the vehicle: five state enums, several counters and times as
 * Integer, voltage, current and temperature as Double, an alarm flag, and the total capacity. Any
 * field may be null, which means the value is not yet known. The full constructor fills only the
 * enum states and three counters; the remaining fields are filled through their setters.
 * getLogString writes all fields into one line for logging.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState;

import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryVoltageState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.VoltageState;

public class VehicleBatteryDetails {
    private BatteryTempState batTempState = null;
    private BatteryVoltageState batVoltageState = null;
    private ChargingState chargingState = null;
    private ChargingTempState chargingTempState = null;
    private VoltageState voltageState = null;
    /**
     * The capacity, cycle and time counters are boxed, so a value that was never reported stays
     * null rather than 0.
     */
    private Integer remainingCapacity = null;
    private Integer cycleCount = null;
    private Integer chargingTime = null;
    /**
     * Voltage, current and temperature are decimals, unlike the integer counters, and can be set
     * only through setters, not through the constructor.
     */
    private Double batteryVoltage = null;
    private Double batteryCurrent = null;
    private Double batteryTemperature = null;
    private Boolean batOffAndOutputAlarm = null;
    private Integer totalCapacity = null;

    /**
     * Leaves all thirteen fields null.
     */
    public VehicleBatteryDetails() {

    }

    /**
     * Fills eight fields. batteryVoltage, batteryCurrent, batteryTemperature, batOffAndOutputAlarm
     * and totalCapacity stay null until their setters run. Arguments are stored as given, so a
     * null argument keeps its field unknown.
     */
    public VehicleBatteryDetails(BatteryTempState batTempState,
                                 BatteryVoltageState batVoltState,
                                 ChargingState chrState,
                                 ChargingTempState chargingTempState,
                                 VoltageState vState,
                                 Integer remainingCapacity,
                                 Integer cycleCount,
                                 Integer chargingTime) {
        this.batTempState = batTempState;
        this.batVoltageState = batVoltState;
        this.chargingState = chrState;
        this.chargingTempState = chargingTempState;
        this.voltageState = vState;
        this.remainingCapacity = remainingCapacity;
        this.cycleCount = cycleCount;
        this.chargingTime = chargingTime;

    }

    public BatteryTempState getBatTempState() {
        return batTempState;
    }

    public void setBatTempState(BatteryTempState batTempState) {
        this.batTempState = batTempState;
    }

    public BatteryVoltageState getBatVoltageState() {
        return batVoltageState;
    }

    public void setBatVoltageState(BatteryVoltageState batVoltageState) {
        this.batVoltageState = batVoltageState;
    }

    public ChargingState getChargingState() {
        return chargingState;
    }

    public void setChargingState(ChargingState chargingState) {
        this.chargingState = chargingState;
    }

    public ChargingTempState getChargingTempState() {
        return chargingTempState;
    }

    public void setChargingTempState(ChargingTempState chargingTempState) {
        this.chargingTempState = chargingTempState;
    }

    public VoltageState getVoltageState() {
        return voltageState;
    }

    public void setVoltageState(VoltageState voltageState) {
        this.voltageState = voltageState;
    }

    public Integer getRemainingCapacity() {
        return remainingCapacity;
    }

    public void setRemainingCapacity(Integer remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
    }

    public Integer getCycleCount() {
        return cycleCount;
    }

    public void setCycleCount(Integer cycleCount) {
        this.cycleCount = cycleCount;
    }

    public Integer getChargingTime() {
        return chargingTime;
    }

    public void setChargingTime(Integer chargingTime) {
        this.chargingTime = chargingTime;
    }

    /**
     * Null-checks the first seven values before calling toString, so a missing value prints as
     * null instead of throwing. The Double, Boolean and remaining Integer fields are concatenated
     * directly, which also prints null. cycleCount and chargingTime appear twice, once after
     * voltageState and again at the end, while remainingCapacity appears only at the end. Example:
     * with only cycleCount set to 12, both cycleCount entries read 12 and every other entry reads
     * null.
     */
    public String getLogString() {
        return "vehicleBatteryDetails --> batTempState: " + (batTempState != null ? batTempState.toString() : null) + ", batVoltageState: " + (batVoltageState != null ? batVoltageState.toString() : null) + ", chargingState: " + (chargingState != null ? chargingState.toString() : null) + ", chargingTempState: " + (chargingTempState != null ? chargingTempState.toString() : null) + ", voltageState: " + (voltageState != null ? voltageState.toString() : null) + ", cycleCount: " + (cycleCount != null ? cycleCount.toString() : null) + ", chargingTime: " + (chargingTime != null ? chargingTime.toString() : null) + ", batteryVoltage: " + batteryVoltage + ", batteryCurrent: " + batteryCurrent + ", batteryTemperature: " + batteryTemperature + ", batOffAndOutputAlarm: " + batOffAndOutputAlarm + ", totalCapacity: " + totalCapacity + ", remainingCapacity: " + remainingCapacity + ", cycleCount: " + cycleCount + ", chargingTime: " + chargingTime;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public Double getBatteryCurrent() {
        return batteryCurrent;
    }

    public void setBatteryCurrent(Double batteryCurrent) {
        this.batteryCurrent = batteryCurrent;
    }

    public Double getBatteryTemperature() {
        return batteryTemperature;
    }

    public void setBatteryTemperature(Double batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    public Boolean getBatOffAndOutputAlarm() {
        return batOffAndOutputAlarm;
    }

    public void setBatOffAndOutputAlarm(Boolean batOffAndOutputAlarm) {
        this.batOffAndOutputAlarm = batOffAndOutputAlarm;
    }

    public Integer getTotalCapacity() {
        return totalCapacity;
    }

    public void setTotalCapacity(Integer totalCapacity) {
        this.totalCapacity = totalCapacity;
    }
}
