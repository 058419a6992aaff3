/*
 * Holds the last known state of one plug and fills it from two sources: advertisement scan records
 * and BLE command responses. update casts the command to MokoPlugReadCommand and tries the
 * read-response parser, then the set-value parser, then the notify parser, stopping at the first
 * that reports it handled the data. Every field is a boxed type, and null means the value has not
 * arrived yet. expectedDataWasSet and expectedReadDataReceived check this state against a
 * DeviceAction to decide whether a write took effect or a read delivered the wanted values.
 */
package com.renrivo.labs.mokoplug.MokoPlugState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugCmdDefinition;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugReadCommand;
import com.renrivo.labs.mokoplug.MokoplugUtil;

public class MokoplugData extends DeviceData {

    private static final String TAG = BaseUtil.createTag(MokoplugData.class);

    private Boolean switchState;
    private String broadcastName;
    private Double voltage;
    private Double current;
    private Double power;
    private Boolean loadState;
    private Boolean overloadState;
    private Integer overloadProtectionValue;
    private Boolean switchStatusAfterCountdown;
    private Boolean countdownActivated;
    private Integer countdownValueSet;
    private Integer countdownRemainingTimeS;
    /**
     * Stored as the received byte times 100, e.g. byte 10 gives 1000.
     */
    private Integer broadcastIntervalMs;
    /**
     * Raw byte from the power-on status read, kept without decoding.
     */
    private Byte powerOnSwitchState;
    /**
     * Four-byte counter divided by 3200 and rounded to three decimals.
     */
    private Double totalEnergyConsumption;
    private String firmwareVersion;
    private Byte storageInterval;
    private Byte storagePowerChangeValue;
    private Integer electricConstant;

    @Override
    public void updateByScanRecord(byte[] scanRecordByteData, ScanRecord scanRecord,String deviceAddress) {
        if(scanRecord == null){
            return;
        }

        MokoPlugAdvertisingData mokoPlugAdvertisingData = MokoplugUtil.parseDeviceInfo(scanRecord);
        if(mokoPlugAdvertisingData == null){
            return;
        }

        voltage = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(mokoPlugAdvertisingData.getElectricityV()));
        current = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(mokoPlugAdvertisingData.getElectricityC()));
        power = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(mokoPlugAdvertisingData.getElectricityP()));
        // Only 1 counts as true, so any other int yields false instead of leaving the field null.
        overloadState = mokoPlugAdvertisingData.getOverloadState() == 1;

        switchState = mokoPlugAdvertisingData.getOnoff() == 1;
    }

    @Override
    public boolean update(BleReadCommand bleReadCommand) throws DeviceException {
        byte[] data;
        // Any BleReadCommand that is not a MokoPlugReadCommand makes this cast throw
        // ClassCastException.
        data  = ((MokoPlugReadCommand)bleReadCommand).getByteData();
        // An empty payload returns false before any handler indexes data[0].
        if(data.length <=0) return false;

        // Order matters: a command matched here is never passed on to the set-value or notify
        // handlers.
        if(updateByReadResponse((MokoPlugReadCommand)bleReadCommand, data)){
            return true;
        }

        if(updateBySetValueResponse((MokoPlugReadCommand)bleReadCommand, data)){
            return true;
        }

        if(updateByNotifyResponse((MokoPlugReadCommand)bleReadCommand, data)){
            return true;
        }

        return false;
    }



    private boolean updateByReadResponse(MokoPlugReadCommand readCommand, byte[] data) {
        if(MokoPlugCmdDefinition.getBroadcastName.matches(readCommand)){
            // Decoded with the platform default charset.
            broadcastName = new String(data);
        }

        if(MokoPlugCmdDefinition.getBroadcastInterval.matches(readCommand)){
            // Example: a first byte of 10 gives 1000.
            broadcastIntervalMs = data[0]*100;
            return true;
        }
        if(MokoPlugCmdDefinition.getState.matches(readCommand)){
            // Only 0 and 1 are accepted; any other byte leaves switchState as it was and reaches
            // the final return false.
            if(data[0] == 0){
                switchState = false;
                return true;
            }
            if(data[0] == 1){
                switchState = true;
                return true;
            }
        } else if(MokoPlugCmdDefinition.getDevicePowerOnStatus.matches(readCommand)){
            powerOnSwitchState = data[0];
            return true;
        } else if(MokoPlugCmdDefinition.getLoadStatus.matches(readCommand)){
            if(data[0] == 0){
                loadState = false;
                return true;
            }
            if(data[0] == 1){
                loadState = true;
                return true;
            }
        } else if(MokoPlugCmdDefinition.getCurrentConsumption.matches(readCommand)){
            // Needs at least 7 bytes. Voltage is bytes 0–1 times 0.1, current is bytes 2–4 divided
            // by 1000, and power is bytes 5–6 times 0.1. Each getUInt call receives its bytes from
            // the highest index down. Example: if bytes 0–1 give 2305, voltage becomes 230.5.
            if(data.length > 6){
                voltage = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[1], data[0]) * 0.1);
                current = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[4], data[3], data[2]) / 1000.0);
                power = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[6], data[5]) * 0.1);
                return true;
            }
        } else if(MokoPlugCmdDefinition.getTotalConsumption.matches(readCommand)){
            if(data.length > 3){
                // Example: a counter of 6400 gives 2.0.
                totalEnergyConsumption = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[3], data[2], data[1], data[0]) / 3200.0);
                return true;
            }
        } else if(MokoPlugCmdDefinition.getCountdownInformation.matches(readCommand)){
            // Needs nine bytes: the activation flag in byte 0, the set value in bytes 1–4 and the
            // remaining seconds in bytes 5–8.
            if(data.length > 8){
                countdownActivated = data[0] == 1;
                countdownValueSet = BaseUtil.getUInt(data[4], data[3], data[2], data[1]);
                countdownRemainingTimeS = BaseUtil.getUInt(data[8], data[7], data[6], data[5]);
                return true;
            }
        } else if(MokoPlugCmdDefinition.getOverloadInformation.matches(readCommand)){
            // Byte 0 is the overload flag, where only 1 means true; bytes 1–2 hold the protection
            // value.
            if(data.length > 2){
                overloadState = data[0] == 1;
                overloadProtectionValue = BaseUtil.getUInt(data[2], data[1]);
                return true;
            }
        } else if(MokoPlugCmdDefinition.getFirmwareVersion.matches(readCommand)){
            // The whole payload becomes the version text, decoded with the default charset.
            firmwareVersion = new String(data);
            return true;
        } else if(MokoPlugCmdDefinition.getTotalEnergyConsumptionParameter.matches(readCommand)){
            // Both bytes are stored raw, without scaling.
            if(data.length > 1) {
                storageInterval = data[0];
                storagePowerChangeValue = data[1];
                return true;
            }
        } else if(MokoPlugCmdDefinition.getElectricConstant.matches(readCommand)){
            if(data.length > 1){
                electricConstant = BaseUtil.getUInt(data[1], data[0]);
                return true;
            }
        }

        return false;
    }


    /**
     * Every path returns false, so set-value responses are never consumed here and always reach
     * the notify handler.
     */
    private boolean updateBySetValueResponse(MokoPlugReadCommand mokoPlugReadCommand, byte[] data) {
        if(MokoPlugCmdDefinition.setBroadcastInterval.matches(mokoPlugReadCommand)){
            return false;
        }

        if(MokoPlugCmdDefinition.setState.matches(mokoPlugReadCommand)){
            return false;
        }

        return false;
    }

    /**
     * Uses the same layouts as the read handler, with >= minimum lengths. The countdown notify
     * writes byte 0 to switchStatusAfterCountdown rather than countdownActivated.
     */
    private boolean updateByNotifyResponse(MokoPlugReadCommand mokoPlugReadCommand, byte[] data) {
        if(MokoPlugCmdDefinition.notifyOnOffStatus.matches(mokoPlugReadCommand)){
            if(data[0] == 0){
                switchState = false;
                return true;
            }
            if(data[0] == 1){
                switchState = true;
                return true;
            }
        } else if(MokoPlugCmdDefinition.notifyLoadDetection.matches(mokoPlugReadCommand)){
            if(data[0] == 0){
                loadState = false;
                return true;
            }
            if(data[0] == 1){
                loadState = true;
                return true;
            }
        } else if(MokoPlugCmdDefinition.notifyOverloadProtection.matches(mokoPlugReadCommand)){
            if(data.length >= 2){
                overloadProtectionValue = BaseUtil.getUInt(data[1], data[0]);
                return true;
            }
        } else if(MokoPlugCmdDefinition.notifyCountdown.matches(mokoPlugReadCommand)){
            if(data.length >= 9){
                switchStatusAfterCountdown = data[0] == 1;
                countdownValueSet = BaseUtil.getUInt(data[4], data[3], data[2], data[1]);
                countdownRemainingTimeS = BaseUtil.getUInt(data[8], data[7], data[6], data[5]);
                return true;
            }
        } else if(MokoPlugCmdDefinition.notifyActiveCurrentAndVoltagePower.matches(mokoPlugReadCommand)){
            if(data.length >= 7){
                voltage = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[1], data[0]) * 0.1);
                current = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[4], data[3], data[2]) / 1000.0);
                power = MokoplugUtil.roundThreeDecimals(BaseUtil.getUInt(data[6], data[5]) * 0.1);
                return true;
            }
        } else if(MokoPlugCmdDefinition.notifyCurrentEnergyConsumption.matches(mokoPlugReadCommand)){

        }
        return false;
    }

    /**
     * Reads always count as done. Only STATE writes are verified: value 1 needs the switch on and
     * 0 needs it off. A null value, an unknown switch state, any other value or any other action
     * type gives false.
     */
    public boolean expectedDataWasSet(DeviceAction setter, MokoplugActionType actionType) {
        if(actionType.isReadAction(setter)){
            return true;
        }

        int actionTypeId = actionType.getNumVal();
        Integer setValue = setter.getValue();


        if(actionTypeId == MokoplugActionType.STATE){
            if(setValue == null){
                return false;
            }
            if(switchState == null){
                return false;
            }

            // Example: value 1 with switchState true returns true; with switchState false it
            // returns false, so the caller sees the write as not yet applied.
            if(setValue == 1){
                return switchState;
            }

            if(setValue == 0){
                return !switchState;
            }
        }

        return false;
    }

    /**
     * Writes always pass here, and so do reads with no expected data. Otherwise the expected data
     * is compared field by field.
     */
    public boolean expectedReadDataReceived(DeviceAction deviceAction, MokoplugActionType actionType) {
        if(actionType.isReadAction(deviceAction)){
            if(deviceAction.getExpectedData() == null){
                return true;
            }

            // The expected data must be a MokoplugData, or this cast throws.
            return allValuesAreSet((MokoplugData)deviceAction.getExpectedData());

        }

        return true;
    }

    /**
     * Checks only the fields that are non-null in expectedData and returns false at the first one
     * MokoplugUtil.valueIsSet rejects. Six fields take part; the rest are ignored.
     */
    public boolean allValuesAreSet(MokoplugData expectedData) {
        if(expectedData.broadcastIntervalMs != null){
            // Intervals are compared in whole units of 100 through integer division, so 1050 and
            // 1000 both compare as 10.
            Integer currentInterval = broadcastIntervalMs == null ? null : broadcastIntervalMs/100;
            if(!MokoplugUtil.valueIsSet(currentInterval,expectedData.broadcastIntervalMs/100)){
                return false;
            }
        }
        if(expectedData.broadcastName != null){
            if(!MokoplugUtil.valueIsSet(broadcastName,expectedData.broadcastName)){
                return false;
            }
        }
        if(expectedData.powerOnSwitchState != null){
            if(!MokoplugUtil.valueIsSet(powerOnSwitchState,expectedData.powerOnSwitchState)){
                return false;
            }
        }

        if(expectedData.overloadProtectionValue != null){
            if(!MokoplugUtil.valueIsSet(overloadProtectionValue,expectedData.overloadProtectionValue)){
                return false;
            }
        }
        if(expectedData.totalEnergyConsumption != null){
            if(!MokoplugUtil.valueIsSet(totalEnergyConsumption,expectedData.totalEnergyConsumption)){
                return false;
            }
        }
        if(expectedData.countdownValueSet != null){
            if(!MokoplugUtil.valueIsSet(countdownValueSet,expectedData.countdownValueSet)){
                return false;
            }
        }

        return true;
    }


    public Boolean getSwitchState() {
        return switchState;
    }

    public void setSwitchState(Boolean switchState) {
        this.switchState = switchState;
    }

    public String getBroadcastName() {
        return broadcastName;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public Double getVoltage() {
        return voltage;
    }

    public void setVoltage(Double voltage) {
        this.voltage = voltage;
    }

    public Double getCurrent() {
        return current;
    }

    public void setCurrent(Double current) {
        this.current = current;
    }

    public Double getPower() {
        return power;
    }

    public void setPower(Double power) {
        this.power = power;
    }

    public Boolean getLoadState() {
        return loadState;
    }

    public void setLoadState(Boolean loadState) {
        this.loadState = loadState;
    }

    public Boolean getOverloadState() {
        return overloadState;
    }

    public void setOverloadState(Boolean overloadState) {
        this.overloadState = overloadState;
    }

    public Integer getOverloadProtectionValue() {
        return overloadProtectionValue;
    }

    public void setOverloadProtectionValue(Integer overloadProtectionValue) {
        this.overloadProtectionValue = overloadProtectionValue;
    }

    public Boolean getSwitchStatusAfterCountdown() {
        return switchStatusAfterCountdown;
    }

    public void setSwitchStatusAfterCountdown(Boolean switchStatusAfterCountdown) {
        this.switchStatusAfterCountdown = switchStatusAfterCountdown;
    }

    public Boolean getCountdownActivated() {
        return countdownActivated;
    }

    public void setCountdownActivated(Boolean countdownActivated) {
        this.countdownActivated = countdownActivated;
    }

    public Integer getCountdownValueSet() {
        return countdownValueSet;
    }

    public void setCountdownValueSet(Integer countdownValueSet) {
        this.countdownValueSet = countdownValueSet;
    }

    public Integer getCountdownRemainingTimeS() {
        return countdownRemainingTimeS;
    }

    public void setCountdownRemainingTimeS(Integer countdownRemainingTimeS) {
        this.countdownRemainingTimeS = countdownRemainingTimeS;
    }

    public Integer getBroadcastIntervalMs() {
        return broadcastIntervalMs;
    }

    /**
     * The value is the byte-times-100 figure set by the read handler, despite the parameter's
     * name.
     */
    public void setBroadcastIntervalMs(Integer broadcastInterval) {
        this.broadcastIntervalMs = broadcastInterval;
    }

    public Byte getPowerOnSwitchState() {
        return powerOnSwitchState;
    }

    public void setPowerOnSwitchState(Byte powerOnSwitchState) {
        this.powerOnSwitchState = powerOnSwitchState;
    }

    public Double getTotalEnergyConsumption() {
        return totalEnergyConsumption;
    }

    public void setTotalEnergyConsumption(Double totalEnergyConsumption) {
        this.totalEnergyConsumption = totalEnergyConsumption;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Raw first byte of the total-energy-consumption parameter read.
     */
    public Byte getStorageInterval() {
        return storageInterval;
    }

    public void setStorageInterval(Byte storageInterval) {
        this.storageInterval = storageInterval;
    }

    /**
     * Raw second byte of that same read.
     */
    public Byte getStoragePowerChangeValue() {
        return storagePowerChangeValue;
    }

    public void setStoragePowerChangeValue(Byte storagePowerChangeValue) {
        this.storagePowerChangeValue = storagePowerChangeValue;
    }

    /**
     * Two-byte value read from bytes 0–1, or null until that read arrives.
     */
    public Integer getElectricConstant() {
        return electricConstant;
    }

    public void setElectricConstant(Integer electricConstant) {
        this.electricConstant = electricConstant;
    }
}
