/*
 * Decodes a five-byte light payload into an on flag, a flash time and a flash mode, and formats
 * them for logging. The fields are boxed, but the getters for the flag and the flash time return
 * primitives and so unbox on every call.
 */
package com.renrivo.labs.zimoscooterlibrary.Data;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class Light {
    private Boolean lightOn;
    private Integer flashTime;
    private Integer flashMode;

    public Light(byte[] dataBytes) throws DeviceException {
        lightOn = null;
        flashTime = null;
        flashMode = null;
        try {
            // Only the exact value 1 means on; any other byte, including 2, gives false.
            lightOn = dataBytes[0] == 1;
            flashTime = BaseUtil.getUInt(dataBytes[1], dataBytes[2]);
            flashMode = BaseUtil.getUInt(dataBytes[3], dataBytes[4]);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse error in Light");
        }
    }

    /**
     * After a successful constructor this is never null, since it is assigned from a boolean
     * comparison.
     */
    public boolean isLightOn() {
        return lightOn;
    }

    public int getFlashTime() {
        return flashTime;
    }

    public Integer getFlashMode() {
        return flashMode;
    }

    /**
     * A null flashMode prints as the text null instead of throwing.
     */
    public String getLogString() {
        return "light --> lightOn: " + lightOn + ", " +
                "flashTime: " + flashTime + ", " +
                "flashMode: " + (flashMode != null ? flashMode.toString() : null);
    }
}
