/*
 * Switches the first_start preference, which defaults to true, to false on the first run; later
 * runs return early and write nothing.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.utils.Preferences

internal object SlitteActivityScheduleUpdateClosure : Runnable {
    override fun run() {
        if (!Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true)) {
            return
        }

        Preferences.setPreference(SlitteApp.getAppContext(), "first_start", false)
    }
}
