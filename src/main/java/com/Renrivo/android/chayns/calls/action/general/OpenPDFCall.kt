/*
 * Opens a PDF by passing url and fileName to callInterface.openPDF. No callback is involved.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired

class OpenPDFCall : BaseChaynsCall() {
    //region JSONRequired
    @JSONRequired
    private var fileName: String? = null
    @JSONRequired
    private var url: String? = null
    //endregion

    override fun call(_requestHandler: BaseCallsInterface) {
        // TextUtils.isEmpty is true for null and for "", so a missing or empty url skips the call
        // silently; fileName is still passed even when it is null.
        if (!TextUtils.isEmpty(url)) {
            _requestHandler.callInterface.openPDF(url, fileName)
        }
    }
}
