package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IMEI1 {
    private String imei1;

    public IMEI1(byte[] dataBytes) throws DeviceException {
        try {
            imei1 = BaseUtil.toString(dataBytes, 0, 12).replace("\u0000","");
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in imei1");
        }
    }

    public String getImei1() {
        return imei1;
    }
}
