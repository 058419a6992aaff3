/*
 * Holds the BLE constants the iBeacon module shares: two service UUIDs, a notify characteristic
 * UUID and the scan filter list built from them, plus a setup hook the module constructor calls.
 */
package com.renrivo.labs.ibeacon;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IBeaconUtil
{
    private static final String TAG = BaseUtil.createTag(IBeaconUtil.class);

    //---------------------------------------------------------------------------------------------

    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("B0702980-A295-A8AB-F734-031A98A512DE");
    public static final ParcelUuid serviceUuidPw = ParcelUuid.fromString("81dcb1fe-31d2-d293-e311-f58390c8c39d".toUpperCase()); 
    public static final ParcelUuid notifyCharacteristicDevice_password = ParcelUuid.fromString("81dcb1fe-31d2-d293-e311-f583b0cbc39d".toUpperCase());

    /**
     * Two required filters: the device service must appear in the advertisement, while the
     * password service need not be advertised and lists the password characteristic for enabling
     * notifications; startBleScan passes this list to the BLE handler.
     */
    public static final List<BleScanFilter> bleFilterList = new ArrayList<>(Arrays.asList(

            new BleScanFilter.Builder()
                    .setServiceUuid(serviceUuidDevice)
                    .setServiceUuidInAdvertisementIncluded(true)
                    .setRequired(true)
                    .build(),

            new BleScanFilter.Builder()
                    .setServiceUuid(serviceUuidPw)
                    .setServiceUuidInAdvertisementIncluded(false)
                    .setRequired(true)
                    .setEnableNotifyCharacteristicUuidList(Collections.singletonList(notifyCharacteristicDevice_password))
                    .build()

    ));

    //-----------------------------------------------------------------------------------------------------------------------

    static void registerGsonTypeAdapters()
    {
        // Delegates to BaseUtil.rebuildPrettyGson; the IBeaconModule constructor calls it.
        BaseUtil.rebuildPrettyGson();
    }
}
