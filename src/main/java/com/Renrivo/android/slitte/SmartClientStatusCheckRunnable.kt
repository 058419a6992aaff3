/*
 * Starts a smart client status check, passing true, only while the login manager's status is still
 * NOT_SET.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.LoginManager

internal object SmartClientStatusCheckRunnable : Runnable {
    override fun run() {
        if (LoginManager.instance.isSmartClientActive === LoginManager.SmartClientStatus.NOT_SET) {
            LoginManager.instance.checkSmartClientStatus(true)
        }
    }
}
