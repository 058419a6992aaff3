/*
 * Decodes ten bytes of ICCID text with NULs and surrounding whitespace removed, and offers a check
 * for whether any text remains.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IccidHalf {
    private String iccidHalf;

    public IccidHalf(byte[] dataBytes) throws DeviceException {
        try {
            iccidHalf = BaseUtil.removeNullChars(BaseUtil.toString(dataBytes, 0, 10)).trim();
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in IccidHalf");
        }
    }

    public String getIccidHalf() {
        return iccidHalf;
    }

    /**
     * Returns false when the ten bytes held only NULs or whitespace, leaving an empty string after
     * cleanup.
     */
    public Boolean isValid() {
        return iccidHalf != null && iccidHalf.length() > 0;
    }
}
