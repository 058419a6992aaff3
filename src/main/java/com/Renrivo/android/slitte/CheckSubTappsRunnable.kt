/*
 * When run, calls checkSubTapps(true) on the SubTappManager instance.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.SubTappManager

internal object CheckSubTappsRunnable : Runnable {
    override fun run() {
        SubTappManager.getINSTANCE().checkSubTapps(true)
    }
}
