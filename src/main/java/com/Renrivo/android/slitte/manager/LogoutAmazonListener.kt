package com.Renrivo.android.slitte.manager

import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.renrivo.utilities.logger.Log

/**
 * Only logs the result of the Amazon logout and changes no state.
 */
class LogoutAmazonListener : Listener<Void?, AuthError> {
    override fun onSuccess(result: Void?) {
        Log.v(LoginManager.TAG, "amazon_logout succeed")
    }

    override fun onError(error: AuthError) {
        Log.w(LoginManager.TAG, error, "amazon_logout failed")
    }
}
