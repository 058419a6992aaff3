/*
 * Holds the roaming state, signal strength and MCC/MNC codes of a cellular link, either parsed
 * from an eight-byte payload or left empty and filled in through setters. Boxed types let null
 * stand for a value not yet known.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class CellularNetworkInfo {
    protected Boolean roaming;  // 漫游状态 *
    protected Integer signalIntensity; // 信号强度 *

    protected String mccNumber;  // MCC识别号 *
    protected String mncNumber;  // MNC识别号 *

    /**
     * All four fields stay null here, so callers must null-check the Boolean and Integer getters
     * before unboxing them.
     */
    public CellularNetworkInfo() {
        roaming = null;
        signalIntensity = null;
        mccNumber = null;
        mncNumber = null;
    }

    public CellularNetworkInfo(byte[] dataBytes) throws DeviceException {
        try {
            // Any nonzero byte counts as roaming, not only 1 as in the lock and power flags.
            roaming = dataBytes[0] != 0;
            // The signed byte is widened as is, so 0xB5 becomes -75 rather than 181.
            signalIntensity = (int) dataBytes[1];
            // Three bytes each are read from offsets 2 and 5, so the payload needs at least eight
            // bytes. NUL padding is removed before trimming, so a two-digit code followed by a NUL
            // yields a two-character string.
            mccNumber = BaseUtil.removeNullChars(BaseUtil.toString(dataBytes, 2, 3)).trim();
            mncNumber = BaseUtil.removeNullChars(BaseUtil.toString(dataBytes, 5, 3)).trim();
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in CellularNetworkInfo");
        }
    }

    public Boolean getRoaming() {
        return roaming;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

    public Integer getSignalIntensity() {
        return signalIntensity;
    }

    public void setSignalIntensity(Integer signalIntensity) {
        this.signalIntensity = signalIntensity;
    }

    public String getMccNumber() {
        return mccNumber;
    }

    public void setMccNumber(String mccNumber) {
        this.mccNumber = mccNumber;
    }

    public String getMncNumber() {
        return mncNumber;
    }

    public void setMncNumber(String mncNumber) {
        this.mncNumber = mncNumber;
    }
}
