/*
 * Posts a TAPPID select-tap event for a fixed tapp id, with a null second argument and false.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

internal class SplashTappIdRunnable(private val tappId: Int) : Runnable {
    override fun run() {
        EventBus.getInstance().post(OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

}
