package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback

/**
 * Signs the Microsoft accounts out once the Azure client is ready.
 */
class LogoutRunnable(val manager: LoginManager) : Callback<Boolean> {
    override fun callback(isInit: Boolean) {
        // Nothing is signed out unless the client is initialized.
        if (isInit) {
            // The sign-out runs on a new thread, off the caller.
            Thread(LogoutAccountsRunnable(this)).start()
        }
    }
}
