/*
 * Posts a TAPPID select-tap event for the id held in an IntRef, read when run rather than when
 * created.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import kotlin.jvm.internal.Ref

internal class SplashTappIdRefRunnable(private val tappId: Ref.IntRef) : Runnable {
    override fun run() {
        EventBus.getInstance().post(OnSelectTapEvent(tappId.element, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

}
