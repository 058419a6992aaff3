/*
 * Decodes a received payload into the voltages of cells 1 to 5, each read from a two-byte pair by
 * BaseUtil.getUInt.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class VehicleCellVoltage1 {

    private int cell1;
    private int cell2;
    private int cell3;
    private int cell4;
    private int cell5;

    /**
     * Cell n comes from bytes 2(n-1) and 2(n-1)+1, so cell 3 uses bytes 4 and 5. At least 10 bytes
     * are needed, and a shorter or null array surfaces as a DeviceException with PARSE_DATA_ERROR.
     */
    public VehicleCellVoltage1(byte[] array) throws DeviceException {

        try {
        this.cell1 = BaseUtil.getUInt(array[0],array[1]);
        this.cell2 = BaseUtil.getUInt(array[2],array[3]);
        this.cell3 = BaseUtil.getUInt(array[4],array[5]);
        this.cell4 = BaseUtil.getUInt(array[6],array[7]);
        this.cell5 = BaseUtil.getUInt(array[8],array[9]);
        }catch (Exception e){
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR,"parse error in VehicleCellVoltage1");
        }
    }

    public int getCell1() {
        return cell1;
    }

    public int getCell2() {
        return cell2;
    }

    public int getCell3() {
        return cell3;
    }

    public int getCell4() {
        return cell4;
    }

    public int getCell5() {
        return cell5;
    }
}
