package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.utils.events.EventBus

internal object NfcUiRunnable : Runnable {
    override fun run() {
        // Goes to the default bus, not the notification bus; subscribers get it on the main
        // thread.
        EventBus.getInstance().post(OnNFCEvent(true))
    }
}
