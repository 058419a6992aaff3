package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IMEI2 {
    private String imei2;

    public IMEI2(byte[] dataBytes) throws DeviceException {
        try {
            imei2 = BaseUtil.toString(dataBytes, 0, 3).replace("\u0000","");
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in imei2");
        }
    }

    public String getImei2() {
        return imei2;
    }
}
