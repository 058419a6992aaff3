/*
 * Wraps data notified from a lock characteristic. The constructor finds the characteristic's
 * config by UUID. For the state notification characteristic it also parses the bytes into
 * StateNotifyData. Other characteristics keep only the raw bytes.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.pslocklibrary.PsLockState.StateNotifyData;

public class PsLockNotifiedData extends PsLockBleCommand {

    private static final String TAG = BaseUtil.createTag(PsLockNotifiedData.class);

    private PsLockCmdConfig cmdConfig;
    private StateNotifyData stateNotifyData = null;

    public PsLockNotifiedData(ParcelUuid characteristicUuid, byte[] data) throws DeviceException {
        super(characteristicUuid, data);
        // An unknown or null UUID gives a null config here, and the switch below then throws
        // NullPointerException. So callers must pass a characteristic listed in the table.
        this.cmdConfig = PsLockCmdConfig.getByCharUuid(characteristicUuid);

        switch (cmdConfig.getCmdId()) {
            case PsLockCmdId.STATE_NOTIFY: {
                stateNotifyData = new StateNotifyData(data);
                break;
            }
            default:
                break;
        }

    }

    public PsLockCmdConfig getCmdConfig() {
        return cmdConfig;
    }

    /**
     * Null unless the data came from the STATE_NOTIFY characteristic.
     */
    public StateNotifyData getStateNotifyData() { return stateNotifyData; }

}
