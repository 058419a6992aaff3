/*
 * Sends davidSiteId to the host call interface and relays the String the interface returns to
 * injectJavascript, under the callback name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

class SetLastUsedDavidServerCall : BaseChaynsCall() {

    @JSONRequired
    var davidSiteId: String? = null

    @JSONRequired
    var callback: String? = null

    override fun call(requestHandler: BaseCallsInterface) {
        requestHandler.callInterface.setLastUsedDavidServer(davidSiteId, object : Callback<String> {
            override fun callback(result: String) {
                injectJavascript(requestHandler, callback, result)
            }
        })
    }
}
