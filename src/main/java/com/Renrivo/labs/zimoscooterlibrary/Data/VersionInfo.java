/*
 * Decodes a 10-byte version payload into five two-byte numbers: IoT and ECU hardware and firmware,
 * plus a product id. It also formats them as one log line.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class VersionInfo {
    /**
     * The boxed fields start null, but the constructor either sets all five or throws, so a
     * constructed instance holds no nulls.
     */
    private Integer iotHw = null;
    private Integer iotFw = null;
    private Integer ecuHw = null;
    private Integer ecuFw = null;
    private Integer productId = null;

    public VersionInfo(byte[] array) throws DeviceException {

        try {
            iotHw = BaseUtil.getUInt(array[0], array[1]);
            iotFw = BaseUtil.getUInt(array[2], array[3]);
            ecuHw = BaseUtil.getUInt(array[4], array[5]);
            ecuFw = BaseUtil.getUInt(array[6], array[7]);
            productId = BaseUtil.getUInt(array[8], array[9]);
        }catch (Exception e)
        {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR,"parse error in VersionInfo");
        }
    }

    public int getIotHw() {
        return iotHw;
    }

    public int getIotFw() {
        return iotFw;
    }

    public int getEcuHw() {
        return ecuHw;
    }

    public int getEcuFw() {
        return ecuFw;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Builds the line from the fields directly, so each appears as its decimal value.
     */
    public String getLogString()
    {
        return "versionInfo --> iotHw: " + iotHw + ", iotFw: " + iotFw + ", ecuHw: " + ecuHw +
                ", ecuFw: " + ecuFw + ", productId: " + productId;
    }
}
