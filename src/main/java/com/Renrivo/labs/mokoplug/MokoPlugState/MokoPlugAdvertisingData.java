/*
 * Plain holder for the fields parsed from a plug's advertisement: voltage, current and power as
 * text, plus overload and on/off flags as ints.
 */
package com.renrivo.labs.mokoplug.MokoPlugState;

public class MokoPlugAdvertisingData {

    private String electricityV;
    private String electricityC;
    private String electricityP;

    /**
     * MokoplugData.updateByScanRecord treats only 1 as true for both of these ints; any other
     * value, 0 included, reads as false.
     */
    private int overloadState;
    private int onoff;

    public String getElectricityV() {
        return electricityV;
    }

    public void setElectricityV(String electricityV) {
        this.electricityV = electricityV;
    }

    public String getElectricityC() {
        return electricityC;
    }

    public void setElectricityC(String electricityC) {
        this.electricityC = electricityC;
    }

    public String getElectricityP() {
        return electricityP;
    }

    public void setElectricityP(String electricityP) {
        this.electricityP = electricityP;
    }

    public int getOverloadState() {
        return overloadState;
    }

    public void setOverloadState(int overloadState) {
        this.overloadState = overloadState;
    }

    public int getOnoff() {
        return onoff;
    }

    public void setOnoff(int onoff) {
        this.onoff = onoff;
    }
}
