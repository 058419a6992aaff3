/*
 * Decodes the second cell-voltage payload into cells 6 to 10. The layout is the same two bytes per
 * cell as in VehicleCellVoltage1, again starting at byte 0.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class VehicleCellVoltage2 {

    private int cell6;
    private int cell7;
    private int cell8;
    private int cell9;
    private int cell10;

    /**
     * Cell n is read from bytes 2(n-6) and 2(n-6)+1, so cell 10 uses bytes 8 and 9. Fewer than 10
     * bytes or a null array ends in a DeviceException with PARSE_DATA_ERROR.
     */
    public VehicleCellVoltage2(byte[] array) throws DeviceException {

        try {
            this.cell6 = BaseUtil.getUInt(array[0],array[1]);
            this.cell7 = BaseUtil.getUInt(array[2],array[3]);
            this.cell8 = BaseUtil.getUInt(array[4],array[5]);
            this.cell9 = BaseUtil.getUInt(array[6],array[7]);
            this.cell10 = BaseUtil.getUInt(array[8],array[9]);
        }catch (Exception e){
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR,"parse error in VehicleCellVoltage2");
        }
    }

    public int getCell6() {
        return cell6;
    }

    public int getCell7() {
        return cell7;
    }

    public int getCell8() {
        return cell8;
    }

    public int getCell9() {
        return cell9;
    }

    public int getCell10() {
        return cell10;
    }
}
