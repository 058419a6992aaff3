/*
 * Forwards a rating-dialog request, with the force flag, to the host's call interface. When the
 * interface reports back, the RequestResult is handed to injectJavascript together with the
 * callback name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

class RequestRatingDialogCall : BaseChaynsCall() {

    @JSONOptionalRequired
    var callback: String? = null

    @JSONRequired
    var force = false

    /**
     * The chain is null-safe: if requestHandler is null, or callInterface yields null, nothing is
     * requested and no result is injected.
     */
    override fun call(requestHandler: BaseCallsInterface?) {
        requestHandler?.callInterface?.requestRatingDialog(force, object : Callback<RequestResult> {
            override fun callback(result: RequestResult) {
                injectJavascript(requestHandler, callback, result)
            }
        })
    }

    data class RequestResult(
        val success: Boolean,
        val code: Int
    )

    /**
     * Codes run from 0 to 6 with SUCCESS at 0. RequestResult keeps its code as a plain Int, so
     * these constants are its possible values.
     */
    enum class RequestStatusCodes(val code: Int) {
        SUCCESS(0),
        ALREADY_RATED_FOR_THIS_VERSION(1),
        INSTALLATION_DATE_REQUIREMENT_NOT_MET(2),
        APP_START_REQUIREMENT_NOT_MET(3),
        FETCHING_STORE_URL_FAILED(4),
        REQUESTING_REVIEW_DIALOG_FAILED(5),
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE(6)
    }
}
