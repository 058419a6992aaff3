/*
 * Handles a successful pending dynamic link lookup by saving the link's string form under
 * PREF_DYNAMIC_LINK_PARAM.
 */
package com.Renrivo.android.slitte

import android.net.Uri
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

internal object SlitteSplashScreenActivityStartSlitteActivityClosure : OnSuccessListener<PendingDynamicLinkData> {
    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
        // Get deep link from result (may be null if no link is found)
        var deepLink: String? = null
        // If data exists but its link is null, the stored preference stays unchanged, and any
        // exception is only printed.
        if (pendingDynamicLinkData != null) {
            try {
                val temp: Uri? = pendingDynamicLinkData.link
                if (temp != null) {
                    deepLink = temp.toString()
                }
                if (deepLink != null) {
                    Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", deepLink)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // With no link data at all, the preference is overwritten with null.
            Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
        }
    }
}
