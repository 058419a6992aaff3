/*
 * Receives a Boolean and, only when it is true, stores 100 under the Airdentify preference; false
 * leaves it unchanged.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.utils.Preferences

internal val AirdentifyPreferenceCallback = Callback<Boolean> { enabled ->
    if (enabled)
        Preferences.setPreference(SlitteApp.appContext, "PREF_ENABLE_AIRDENTIFY", 100)
}
