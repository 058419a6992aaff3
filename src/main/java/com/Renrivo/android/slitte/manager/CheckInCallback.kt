/*
 * A singleton callback that, when invoked, posts a new OnCheckedInEvent on the shared EventBus for
 * its subscribers.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.events.OnCheckedInEvent
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.events.EventBus

object CheckInCallback : ICallback {
    override fun callback() {
        EventBus.getInstance().post(OnCheckedInEvent())
    }
}
