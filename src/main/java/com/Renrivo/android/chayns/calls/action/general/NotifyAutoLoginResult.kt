/*
 * Passes the enabled flag straight to callInterface.notifyAutoLoginResult. No callback is
 * registered, so nothing is sent back through injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired

class NotifyAutoLoginResult : BaseChaynsCall() {
    //region JSONRequired
    @JSONRequired
    var enabled: Boolean = false
    //endregion

    override fun call(_requestHandler: BaseCallsInterface) {
        _requestHandler.callInterface.notifyAutoLoginResult(enabled)
    }
}
