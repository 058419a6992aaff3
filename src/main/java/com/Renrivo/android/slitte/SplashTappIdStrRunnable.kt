/*
 * Posts a select-tap event built from a tapp id string through the event's two-argument
 * constructor.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

internal class SplashTappIdStrRunnable(private val tappIdStr: String) : Runnable {
    override fun run() {
        EventBus.getInstance().post(OnSelectTapEvent(tappIdStr, null))
    }

}
