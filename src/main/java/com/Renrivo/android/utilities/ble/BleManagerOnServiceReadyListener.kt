/*
 * Adapts a lambda to the Kontakt SDK listener, calling it when the service is ready.
 */
package com.renrivo.android.utilities.ble

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener

internal class BleManagerOnServiceReadyListener(private val function: () -> Unit): OnServiceReadyListener {
    override fun onServiceReady() {
        function()
    }
}
