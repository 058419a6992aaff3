/*
 * Creates the MSAL multiple-account client from the release config resource only when none exists
 * yet and a context is available; otherwise it reports success immediately.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.microsoft.identity.client.PublicClientApplication

class AzureClientInitRunnable(val manager: LoginManager, val callback: Callback<Boolean>?) : Runnable {
    override fun run() {
        if (manager.azureClientApp == null && LoginManager.context != null) {
            PublicClientApplication.createMultipleAccountPublicClientApplication(LoginManager.context!!,
                R.raw.msauth_config_release, AzureClientCreatedListener(this))
        } else {
            // Also reached when the context is null, still reporting true.
            callback?.callback(true)
        }
    }
}
