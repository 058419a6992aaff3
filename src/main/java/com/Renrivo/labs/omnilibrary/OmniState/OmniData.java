/*
 * Keeps the last known state of an Omni cabinet or bike lock, filled from advertisement bytes in
 * updateByScanRecord and from decoded BLE replies in update. update dispatches on the reply's lock
 * type, and for cabinet replies on which command the reply answers, to a private parser that
 * overwrites only the fields that reply carries. Every voltage passes through setBatteryVoltage,
 * so batVal is recomputed with that lock type's range. Replies also write shared static state: the
 * cabinet key-check reply sets OmniCabinetUtil's comKey, and each bike-lock reply sets
 * OmniBikeLockUtil's random number.
 */
package com.renrivo.labs.omnilibrary.OmniState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.BikeLockReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.CabinetBleReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.OmniBleReadCommand;
import com.renrivo.labs.omnilibrary.Util.OmniBikeLockUtil;
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil;
import com.renrivo.labs.omnilibrary.Util.OmniSpecification;
import com.renrivo.labs.omnilibrary.Util.OmniUtil;


public class OmniData extends DeviceData {
    private static final String TAG = BaseUtil.createTag(OmniData.class);


    /**
     * authOk starts false; the other fields stay null until a reply or advertisement reports them,
     * so null means unknown.
     */
    private boolean authOk = false;
    private Boolean unlocked = null;
    private Integer batVoltage = null;
    private Byte batVal = null;
    private Byte errorCode = null;
    private Boolean autoUnlockOnLowBattery = null;
    private String version = null;
    private Byte revision = null;
    private Boolean unlockModeBleOnly = null;
    private Boolean antiTheftModeAuto = null;

    private Byte deviceType;


    public OmniData(){
    }

    @Override
    public void updateByScanRecord(byte[] mScanRecord, ScanRecord mScanRecord2,String mac) {
        if(mScanRecord == null){
            return;
        }
        OmniSpecification omniSpecification = OmniUtil.isOmniLock(mScanRecord,mac);
        if(omniSpecification != null){
            deviceType = omniSpecification.getLockType();
            // Negative voltages are skipped, keeping any earlier voltage and percentage.
            if(omniSpecification.getBatteryVoltage() >=0){
                setBatteryVoltage(omniSpecification.getBatteryVoltage(),deviceType);
            }
        }
    }

    /**
     * Returns true only when the reply was applied. Another lock type, an empty cabinet payload or
     * an unmatched cabinet reply returns false without changing anything. The reply's class must
     * match its lock type, or the casts throw ClassCastException.
     */
    @Override
    public boolean update(BleReadCommand bleReadCommand) throws DeviceException {
        OmniBleReadCommand readCommand = (OmniBleReadCommand) bleReadCommand;
        switch (readCommand.getLockType()) {
            case 1: // bike lock
                BikeLockReadCommand bikeLockReadCommand = (BikeLockReadCommand) readCommand;
                updateBikeLockData(bikeLockReadCommand);
                return true;
            case 0: // cabinet lock
                CabinetBleReadCommand cabinetBleReadCommand = (CabinetBleReadCommand) readCommand;
                byte[] data = cabinetBleReadCommand.getData();
                if (data.length > 0) {
                    // The first matching check wins, so the order of these tests decides how a
                    // reply is parsed.
                    if (cabinetBleReadCommand.isErrorCommand()) {
                        updateCabinetErrorData(data);
                        return true;
                    }
                    if (cabinetBleReadCommand.isVerifingKeyCommand()) {
                        updateVerifiyingKeyCommandData(data);
                        return true;
                    }
                    if (cabinetBleReadCommand.isOpeningInstructionCommand()) {
                        updateOpeningInstructionCommand(data);
                        return true;
                    }

                    if (cabinetBleReadCommand.isGetStatusCommand()) {
                        updateByGetStatusCommandCabinet(data);
                        return true;
                    }
                    if (cabinetBleReadCommand.isSetLowBatteryUnlockMode()) {
                        updateBySetLowBatteryUnlockModeCabinet(data);
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    private void updateCabinetErrorData(byte[] data) {
        errorCode = data[0];
    }

    /**
     * Needs two bytes: byte 0 equal to 1 marks the key accepted, and byte 1 becomes
     * OmniCabinetUtil's process-wide comKey.
     */
    private void updateVerifiyingKeyCommandData(byte[] data) {
        authOk = data[0] == 1;
        OmniCabinetUtil.setComKey(data[1]);
    }

    private void updateOpeningInstructionCommand(byte[] data) {
        // Any byte other than 2 marks the lock unlocked; a 2 keeps the previous value, since this
        // never sets false.
        if (data[0] != 2) {
            unlocked = true;
        }
    }

    /**
     * Reads seven bytes: voltage from bytes 0 and 1, lock state (0 is unlocked), auto-unlock flag
     * (1 is on), version and revision. Version bytes are signed, so 1 and 7 give "1.7".
     */
    private void updateByGetStatusCommandCabinet(byte[] data) {
        setBatteryVoltage(BaseUtil.getUInt(data[1], data[0]),0);
        unlocked = data[2] == 0;
        autoUnlockOnLowBattery = data[3] == 1;
        version = data[4] + "." + data[5];
        revision = data[6];
    }

    private void updateBySetLowBatteryUnlockModeCabinet(byte[] data) {
        autoUnlockOnLowBattery = data[0] == 1;
    }

    private void updateBikeLockData(BikeLockReadCommand readCommand) {
        unlocked = readCommand.isUnlocked();
        authOk = readCommand.isKeyVerify() || readCommand.isKeyVerifyPassedOk();
        setBatteryVoltage(readCommand.getBatVoltage(),1);

        unlockModeBleOnly = readCommand.isUnlockModeBleOnly();
        antiTheftModeAuto = readCommand.isAntiTheftModeAuto();
        OmniBikeLockUtil.setRandomNumber(readCommand.getRandomNumber());
    }


    //--------------updating DeviceData---------------------

    // deviceType 0 = cabinet lock, 1 = bike lock
    public void setBatteryVoltage(Integer batVoltage, int deviceType) {
        // The raw voltage is kept for any type, but batVal is recomputed only for type 0 or 1. For
        // example, bike 3900 gives (300 / 600) * 100 = 50, and cabinet 2800 gives 258 / 563, which
        // truncates to 45.
        this.batVoltage = batVoltage;
        if(deviceType == 0){
            batVal = calculateBatVal(batVoltage,2542,3105);
        }else if(deviceType == 1){
            batVal = calculateBatVal(batVoltage,3600,4200);
        }
    }

    /**
     * Clamps to 0 at or below min and to 100 at or above max, truncating in between. min equal to
     * max returns null to avoid dividing by zero.
     */
    public static Byte calculateBatVal(Integer batVoltage, int min, int max) {
        if (min == max) {
            return null;
        }
        if(batVoltage == null){
            return null;
        }
        int bat = batVoltage;
        if (bat <= min) {
            return 0;
        } else if (bat >= max) {
            return 100;
        } else {
            byte newBatVal = (byte) (((float) (bat - min))/(max - min) * 100f);
            // An in-range value that truncates to 0 becomes null. For example, 3603 in the bike
            // range gives 0.5 percent, so only voltages at or below min report 0.
            return newBatVal > 0 ? newBatVal:null;
        }
    }

    public void setAutoUnlockOnLowBattery(boolean autoUnlockOnLowBattery) {
        this.autoUnlockOnLowBattery = autoUnlockOnLowBattery;
    }

    public boolean isAuthOk() {
        return authOk;
    }

    public Byte getErrorCode() {
        return errorCode;
    }

    public Integer getBatVoltage() {
        return batVoltage;
    }

    public Boolean getAutoUnlockOnLowBattery() {
        return autoUnlockOnLowBattery;
    }

    public Boolean isUnlocked() {
        return unlocked;
    }

    public String getVersion() {
        return version;
    }

    public Byte getRevision() {
        return revision;
    }

    public Byte getDeviceType() {
        return deviceType;
    }

    public Boolean getUnlockModeBleOnly() {
        return unlockModeBleOnly;
    }

    public Boolean getAntiTheftModeAuto() {
        return antiTheftModeAuto;
    }

    public Byte getBatVal() {
        return batVal;
    }
}
