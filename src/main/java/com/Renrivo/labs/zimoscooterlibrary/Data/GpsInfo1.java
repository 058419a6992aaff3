/*
 * Decodes the first of two GPS payloads: satellite count, a validity flag and a ten-character
 * latitude string, needing twelve bytes in all. The longitude comes separately from GpsInfo2.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class GpsInfo1 {
    private int numberOfSatellites; // 参与定位的卫星数
    private boolean locationValid; // 定位有效
    private String latitude;

    public GpsInfo1(byte[] dataBytes) throws DeviceException {
        try {
            // Widened from a signed byte, so a raw count above 127 would read as negative.
            numberOfSatellites = dataBytes[0];
            // Any nonzero byte marks the fix as valid.
            locationValid = dataBytes[1] != 0;
            // String.trim strips leading and trailing characters up to U+0020, which includes NUL
            // padding, but any NULs between other characters are kept.
            latitude = BaseUtil.toString(dataBytes, 2, 10).trim();
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in GpsInfo1");
        }
    }

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    public boolean isLocationValid() {
        return locationValid;
    }

    public String getLatitude() {
        return latitude;
    }
}
