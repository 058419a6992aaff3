package com.renrivo.labs.pslocklibrary;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class PsLockUtil {

    /**
     * Ble service of the lock; its characteristics (PsLockCmdConfig) count on from ...523032.
     */
    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("4d4f4445-5343-4f2d-574f-524a45523031");

    /**
     * Registers no adapter itself; it only has BaseUtil rebuild its pretty Gson.
     */
    static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }
}
