/*
 * Read command holding a characteristic UUID and bytes, stored by the shared base class.
 */
package com.renrivo.labs.vianslock.ViansLockCmd;

import android.os.ParcelUuid;

public class ViansLockReadCommand extends ViansLockBleCommand {

    public ViansLockReadCommand(ParcelUuid characteristicUuid, byte[] value) {
        super(characteristicUuid, value);
    }
}
