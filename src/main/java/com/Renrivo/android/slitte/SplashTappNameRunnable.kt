/*
 * Posts a select-tap event that carries a tapp name and marks it with type NAME.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

internal class SplashTappNameRunnable(private val tappName: String) : Runnable {
    override fun run() {
        EventBus.getInstance().post(OnSelectTapEvent(tappName, null, OnSelectTapEvent.TapEventType.NAME))
    }

}
