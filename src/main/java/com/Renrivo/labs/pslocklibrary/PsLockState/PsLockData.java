/*
 * Holds the last known state of one lock and fills it from two sources. Advertisement scan records
 * are parsed at fixed byte offsets, and state notifications read on command id 7 are parsed into
 * StateNotifyData. Notification values are merged field by field, so fields absent from a
 * notification keep their earlier value. setExpectedResponseValues lets the caller store a write
 * action's requested value directly.
 */
package com.renrivo.labs.pslocklibrary.PsLockState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockState;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;

public class PsLockData extends DeviceData {

    private static final String TAG = BaseUtil.createTag(PsLockData.class);

    private Integer txPower = null;


    private Byte batVal = null;
    private Byte lockState = null;  // unlocked or locked
    private Byte lockMode = null;   // see PsLockMode
    private Boolean doorOpened = null;
    private Integer unlockDuration = null;
    private String firmwareVersion = null;
    private Byte blockedTimeMinutes = null;

    @Override
    public void updateByScanRecord(byte[] rawScanData, ScanRecord scanRecord, String bleDeviceAddress) {

        if (rawScanData == null)
            return;

        // Records need 26 bytes because the firmware string spans offset 17 with length 9, up to
        // byte 25; a shorter record changes no field but is still logged below.
        if (rawScanData.length >= 26) {
            this.txPower = BaseUtil.getUInt(rawScanData[5]);
            this.batVal = rawScanData[10];
            this.doorOpened = rawScanData[14] == (byte) 0x02;
            this.lockMode = rawScanData[15];
            this.unlockDuration = BaseUtil.getUInt(rawScanData[16]);
            this.firmwareVersion = BaseUtil.toString(rawScanData, 17, 9);
            // Byte 13 equal to 0x0A means open and anything else counts as locked, so a scan
            // record never yields UNLOCKED_CONTINUOUSLY.
            boolean lockIsOpened = rawScanData[13] == (byte) 0x0A;
            if (lockIsOpened) {
                lockState = PsLockState.UNLOCKED;
            } else {
                lockState = PsLockState.LOCKED;
            }
        }

        // The length check guards the byte-15 read in the log text, because short records also
        // reach this line.
        LogUtil.d(TAG, "update pslockData by scanRecord", LogUtil.createLogData("lockMode: " + (rawScanData.length > 15 ? rawScanData[15] : "") + " , raw scanRecord" + BaseUtil.byteArrayToHex(rawScanData)));

    }

    @Override
    public boolean update(BleReadCommand bleReadCommand) throws DeviceException {
        // The cast assumes each read command given here is a PsLockNotifiedData. An empty payload
        // or an unknown characteristic returns false, meaning nothing changed.
        PsLockNotifiedData notifiedData = (PsLockNotifiedData) bleReadCommand;
        if(notifiedData.getData().length == 0){
            LogUtil.w(TAG, "update pslock data, data.length == 0");
            return false;
        }

        PsLockCmdConfig cmdConfig = notifiedData.getCmdConfig();
        if (cmdConfig==null) {
            LogUtil.w(TAG, "update pslock data, unknown read characteristic");
            return false;
        }

        int cmdId = cmdConfig.getCmdId();


        // Only state notifies on command id 7 update the state; every other command id reports no
        // change.
        switch (cmdId) {


            case 7:     // state notify
                 return  handleStateNotify(notifiedData.getStateNotifyData());


            default:
                return false;
        }
    }





    /**
     * Stores the value a write action asked for without waiting for the lock to report it: a new
     * name goes to the Device and a new unlock duration to this object. Returns true only when a
     * value was applied; a null value or any other action type gives false.
     */
    public boolean setExpectedResponseValues(Device device, DeviceAction deviceAction) {
        switch (deviceAction.getType()) {
            case PsLockActionType.SET_BLUETOOTH_NAME:
                String newName = deviceAction.getStringValue();
                if (newName != null) {
                    device.setName(newName);
                    return true;
                }else
                    return false;


            case PsLockActionType.SET_UNLOCK_DURATION:
                Integer newDurationVal = deviceAction.getValue();
                if (newDurationVal != null) {
                    unlockDuration = newDurationVal;
                    return true;
                }else
                    return false;

            default:
                return false;
        }

    }
    /**
     * Copies each non-null notification field and returns true if at least one was present, even
     * when the value is unchanged; key states and write results are not kept here.
     */
    private boolean handleStateNotify(StateNotifyData stateNotifyData){
        boolean changed = false;
        if(stateNotifyData.getDoorOpened()!= null){
            doorOpened = stateNotifyData.getDoorOpened();
            changed = true;
        }

        if (stateNotifyData.getBatVal() != null) {
            batVal = stateNotifyData.getBatVal();
            changed = true;
        }

        if (stateNotifyData.getLockState() != null) {
            lockState = stateNotifyData.getLockState();
            changed = true;
        }


        if (stateNotifyData.getBlockedTimeMinutes() != null) {
            blockedTimeMinutes = stateNotifyData.getBlockedTimeMinutes();
            changed = true;
        }

        if (stateNotifyData.getUnlockDuration() != null) {
            unlockDuration = stateNotifyData.getUnlockDuration();
            changed = true;
        }
        return changed;
    }


    public Integer getTxPower() {
        return txPower;
    }

    public Byte getBatVal() {
        return batVal;
    }

    /**
     * A bolted lock counts as unlocked, and an unknown lock state gives false rather than null.
     */
    public Boolean isUnlocked() {
        return (lockState != null && (lockState == PsLockState.UNLOCKED || lockState == PsLockState.UNLOCKED_CONTINUOUSLY));
    }
    public Boolean isDoorOpened() {
        return doorOpened;
    }



    public Byte getLockMode() {
        return lockMode;
    }

    public Integer getUnlockDuration() {
        return unlockDuration;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Byte getBlockedTimeMinutes() {
        return blockedTimeMinutes;
    }

    public Byte getLockState() {
        return lockState;
    }
}
