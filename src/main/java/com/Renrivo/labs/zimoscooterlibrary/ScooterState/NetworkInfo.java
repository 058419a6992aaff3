/*
 * Adds the SIM card identifier to the inherited cellular fields and derives simInserted from it;
 * getLogString reports both together with the parent's mcc, mnc, roaming and signal values.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState;

import com.renrivo.labs.zimoscooterlibrary.Data.CellularNetworkInfo;

public class NetworkInfo extends CellularNetworkInfo {
    private String iccid = null;
    private Boolean simInserted = null;

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
        // simInserted stays null until the first call, then is true only for a non-empty ICCID. It
        // has no setter of its own, so it always follows the last value passed here.
        this.simInserted = iccid != null && iccid.length() > 0;
    }

    public Boolean getSimInserted() {
        return simInserted;
    }

    public String getLogString() {
        return "networkInfo --> " + ", simInserted: " + simInserted + ", iccid: " + iccid + ", mccNumber: " + mccNumber + ", mncNumber: " + mncNumber + ", roaming: " + roaming + ", signalIntensity: " + signalIntensity;
    }
}
