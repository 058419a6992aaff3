/*
 * Decodes the second GPS payload, a ten-character longitude string that pairs with GpsInfo1's
 * latitude.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class GpsInfo2 {
    private String longitude;

    public GpsInfo2(byte[] dataBytes) throws DeviceException {
        try {
            // Trimming removes leading and trailing spaces and NULs; a null or
            // shorter-than-ten-byte array raises a PARSE_DATA_ERROR DeviceException.
            longitude = BaseUtil.toString(dataBytes, 0, 10).trim();
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in GpsInfo2");
        }
    }

    public String getLongitude() {
        return longitude;
    }
}
