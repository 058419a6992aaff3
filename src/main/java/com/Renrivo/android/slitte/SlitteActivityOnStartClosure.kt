/*
 * Handles an airdentify status response by storing its range under the PREF_ENABLE_AIRDENTIFY
 * preference, using the application context.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.AirdentifyStatusResponse
import com.Renrivo.android.slitte.utils.Preferences

internal object SlitteActivityOnStartClosure : Callback<AirdentifyStatusResponse> {
    override fun callback(response: AirdentifyStatusResponse) {
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AIRDENTIFY", response.range)
    }
}
