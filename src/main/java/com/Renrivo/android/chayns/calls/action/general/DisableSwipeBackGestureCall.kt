/*
 * Forwards the enabled flag to callInterface.disableSwipeBackGesture and, when that reports back
 * through its Void callback, calls injectJavascript with the stored callback name and a null
 * result.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

class DisableSwipeBackGestureCall : BaseChaynsCall() {
    //region JSONRequired
    @JSONRequired
    var enabled: Boolean = false

    @JSONRequired
    var callback: String? = null
    //endregion

    override fun call(_requestHandler: BaseCallsInterface) {
        _requestHandler.callInterface.disableSwipeBackGesture(
                object : Callback<Void> {
                    override fun callback(v: Void?) {
                        // A Void callback carries no data, so null is always injected as the
                        // result; only the callback name matters.
                        injectJavascript(_requestHandler, callback, null)
                    }
                },
                enabled
        )
    }
}
