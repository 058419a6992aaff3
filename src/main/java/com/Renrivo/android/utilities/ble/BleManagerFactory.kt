/*
 * Callable factory that returns a new BleManager for each Context passed in.
 */
package com.renrivo.android.utilities.ble

import android.content.Context

internal object BleManagerFactory : (Context) -> BleManager {
    override fun invoke(context: Context): BleManager {
        return BleManager(context)
    }
}
