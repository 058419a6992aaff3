/*
 * Holds the latest known state of one beacon, filled from two sources. update decodes a single BLE
 * characteristic read, chosen by the command id that its characteristic UUID maps to, while
 * updateByScanRecord takes major and minor ids from raw advertisement bytes. Each field starts
 * null and stays null until a matching read arrives, so getters can return null. Callers record
 * intended values with the setWritten setters, read the characteristics back, then compare the two
 * with the check methods.
 */
package com.renrivo.labs.ibeacon.IBeaconState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleReadCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdConfig;

import java.util.UUID;

public class IBeaconData extends DeviceData {
    private static final String TAG = BaseUtil.createTag(IBeaconData.class);

    /**
     * Values read back from the device; null means no matching read has arrived yet.
     */
    private Integer majorId = null;
    private Integer minorId = null;
    private String uuid = null;
    private Byte batVal = null;
    private Byte rssi = null;
    private Boolean ledSwitch = null;
    private Integer advertisingInterval = null;
    private Byte txPower = null;
    private Integer txPowerDbm = null;
    private Boolean bleAuthOk = null;
    private String serialNumber = null;
    /**
     * Values the caller intended to write; null means there is nothing to verify, which makes the
     * matching check method return true.
     */
    private Integer writtenMajorId = null;
    private Integer writtenMinorId = null;
    private String writtenUuid = null;
    private Byte writtenTxPower = null;

    @Override
    public boolean update(BleReadCommand cmd) throws DeviceException {
        // The cast throws ClassCastException if any other BleReadCommand subclass is passed in.
        IBeaconBleReadCommand iBeaconBleReadCommand = (IBeaconBleReadCommand) cmd;
        byte[] data = iBeaconBleReadCommand.getData();
        // Rejecting empty data here is what lets the single-byte decoders below index data[0]
        // without their own length check.
        if (data.length == 0) {
            LogUtil.w(TAG, "update iBeacon data, data.length == 0");
            return false;
        }

        // A characteristic UUID with no config entry is logged and reported as not handled, with
        // no field changed.
        IBeaconCmdConfig cmdConfig = IBeaconCmdConfig.getByCharUuid(iBeaconBleReadCommand.getCharacteristicUuid());
        if(cmdConfig == null){
            LogUtil.w(TAG, "update iBeacon data, unknown read characteristic");
            return false;
        }
        // Command ids not listed here, such as 8, fall to default and return false without
        // changing any field.
        switch (cmdConfig.getCmdId()){
            case 0: { // battery
                updateBatVal(data);
                break;
            }
            case 1: { // major id
                updateMajorId(data);
                break;
            }
            case 2: { // minor id
                updateMinorId(data);
                break;
            }
            case 3: { // uuid
                updateUuid(data);
                break;
            }
            case 4: { // rssi
                updateRssi(data);
                break;
            }
            case 5: { // led switch
                updateLedSwitch(data);
                break;
            }
            case 6: { // advertising interval
                updateAdvertisingInterval(data);
                break;
            }
            case 7:{ // tx power
                updateTxPower(data);
                break;
            }
            case 9:{ // authentication
                updateBleAuthOk(data);
                break;
            }
            case 10: { // serial number
                updateSerialNumber(data);
                break;
            }
            default:{
                return false;
            }
        }

        // True means the id was recognised, even when its decoder ignored a payload that was too
        // short.
        return true;
    }

    @Override
    public void updateByScanRecord(final byte[] scanRecord, ScanRecord scanRecord2, String address) {
        if(scanRecord == null){
            return;
        }
        // Offsets 25 through 28 need at least 29 bytes, and this check asks for 30; shorter
        // records are logged and leave both ids unchanged.
        if(scanRecord.length >= 30){
            // Each id combines two consecutive bytes with the later byte passed first to getUInt,
            // so majorId uses bytes 26 then 25.
            majorId = BaseUtil.getUInt(scanRecord[26], scanRecord[25]);
            minorId = BaseUtil.getUInt(scanRecord[28], scanRecord[27]);
            LogUtil.d(TAG, "updateByScanRecord: " + BaseUtil.byteArrayToHex(scanRecord) + "\nmajorId: " + majorId
                    + ", minorId: " + minorId);
        }else{
            LogUtil.w(TAG, "updateByScanRecord, invalid length: " + scanRecord.length);
        }
    }

    private void updateBatVal(final byte[] data) {
        batVal = data[0];
    }

    private void updateBleAuthOk(final byte[] data) {
        // Only the exact byte 1 counts as true; 0, 2 or any other value gives false.
        bleAuthOk = data[0] == 1;
    }

    private void updateMajorId(final byte[] data) {
        // A one-byte payload is ignored and keeps the previous major id.
        if(data.length > 1){
            majorId = BaseUtil.getUInt(data[1], data[0]);
        }
    }

    private void updateMinorId(final byte[] data) {
        if(data.length > 1){
            minorId = BaseUtil.getUInt(data[1], data[0]);
        }
    }

    private void updateUuid(final byte[] data) {
        // A payload under 16 bytes and a conversion failure both leave uuid at its previous value;
        // the exception is only printed.
        if(data.length >= 16){
            UUID uuid2 = null;
            try {
                uuid2 = BaseUtil.getUUIDFromBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(uuid2 != null){
                // UUID.toString gives lowercase hex with hyphens, which is why the uuid check
                // below ignores case.
                uuid = uuid2.toString();
            }
        }
    }

    private void updateRssi(final byte[] data) {
        rssi = data[0];
    }

    private void updateLedSwitch(final byte[] data) {
        ledSwitch = data[0] == 1;
    }

    private void updateAdvertisingInterval(final byte[] data) {
        if(data.length > 1){
            advertisingInterval = BaseUtil.getUInt(data[1], data[0]);
        }
    }

    private void updateTxPower(final byte[] data) {
        txPower = data[0];
        // The raw level and its dBm value are stored together; a level outside 0 to 3 sets
        // txPowerDbm to null but still keeps the raw byte.
        txPowerDbm = getTxPowerInDbm(txPower);
    }

    /**
     * Maps the raw level to dBm: 0x00 gives -23 and 0x03 gives 4. A byte argument is
     * sign-extended, so 0xFF arrives as -1 and returns null.
     */
    public static Integer getTxPowerInDbm(int txPower){
        switch(txPower){
            case 0x00:
                return -23;
            case 0x01:
                return -6;
            case 0x02:
                return 0;
            case 0x03:
                return 4;
            default:
                return null;
        }
    }

    private void updateSerialNumber(final byte[] data) {
        if(data.length >= 16){
            // Decodes with the platform default charset; payloads shorter than 16 bytes are
            // ignored.
            serialNumber = new String(data);
        }
    }

    public boolean isBleAuthOk() {
        // A missing authentication result counts as not authenticated.
        return bleAuthOk != null && bleAuthOk;
    }

    public Byte getBatVal() {
        return batVal;
    }

    public Integer getMajorId() {
        return majorId;
    }

    public Integer getMinorId() {
        return minorId;
    }

    public Byte getRssi() {
        return rssi;
    }

    public Boolean getLedSwitch() {
        return ledSwitch;
    }

    public Integer getAdvertisingInterval() {
        return advertisingInterval;
    }

    public Byte getTxPower() {
        return txPower;
    }

    public Integer getWrittenMajorId() {
        return writtenMajorId;
    }

    public void setWrittenMajorId(Integer writtenMajorId) {
        this.writtenMajorId = writtenMajorId;
    }

    public String getWrittenUuid() {
        return writtenUuid;
    }

    public void setWrittenUuid(String writtenUuid) {
        this.writtenUuid = writtenUuid;
    }

    public Integer getWrittenMinorId() {
        return writtenMinorId;
    }

    public void setWrittenMinorId(Integer writtenMinorId) {
        this.writtenMinorId = writtenMinorId;
    }

    /**
     * Returns true when nothing was written, false when a write is pending but no major id has
     * been read back, and otherwise whether the two values match.
     */
    public boolean checkMajorIdWasWrittenSuccessfully() {
        if(writtenMajorId == null){
            return true;
        }
        if(majorId == null){
            return false;
        }
        return writtenMajorId.intValue() == majorId.intValue();
    }

    public boolean checkMinorIdWasWrittenSuccessfully() {
        if(writtenMinorId == null){
            return true;
        }
        if(minorId == null){
            return false;
        }
        return writtenMinorId.intValue() == minorId.intValue();
    }

    public boolean checkUuidWasWrittenSuccessfully() {
        if(writtenUuid == null){
            return true;
        }
        if(uuid == null){
            return false;
        }
        // Case is ignored because the read-back value comes from UUID.toString, while writtenUuid
        // holds whatever text the caller set.
        return BaseUtil.equalsIgnoreCase(writtenUuid, uuid);
    }

    public boolean checkTxPowerWasWrittenSuccessfully() {
        if(writtenTxPower == null){
            return true;
        }
        if(txPower == null){
            return false;
        }
        // The values are compared as bytes, because writtenTxPower was already narrowed when it
        // was set.
        return txPower.byteValue() == writtenTxPower.byteValue();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUuid() {
        return uuid;
    }

    public Byte getWrittenTxPower() {
        return writtenTxPower;
    }

    public void setWrittenTxPower(Integer writtenTxPower) {
        // Null is ignored, so once an expected tx power is set it cannot be cleared through this
        // method.
        if(writtenTxPower == null){
            return;
        }
        // Only the low eight bits are kept: 3 stays 3, while 256 becomes 0 and would then match a
        // read-back of 0.
        this.writtenTxPower = writtenTxPower.byteValue();
    }

    public Integer getTxPowerDbm() {
        return txPowerDbm;
    }
}
