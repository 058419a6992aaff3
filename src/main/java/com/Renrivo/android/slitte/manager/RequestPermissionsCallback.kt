package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.facebook.CallbackManager

/**
 * Facebook login result: opens the chayns session with the Facebook access token.
 */
class RequestPermissionsCallback(private val manager: LoginManager, private val activity: Activity?, private val callbackManager: CallbackManager?) : IValueCallback<String> {
    override fun callback(accessToken: String?) {
        // Without a token no session is opened.
        if (accessToken == null) return
        // Without an activity the location id is 0. Without a session nothing happens.
        manager.tobitSession?.openSession(null, accessToken, activity?.resources?.getInteger(com.Renrivo.android.slitte.R.integer.locationid) ?: 0)
    }
}
