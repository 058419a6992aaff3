/*
 * Singleton runnable that builds a new SlitteDataConnector and saves the device token each time it
 * runs.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.network.SlitteDataConnector

internal object SlitteActivityVersionCheckClosure : Runnable {
    override fun run() {
        SlitteDataConnector().saveDeviceToken()
    }
}
