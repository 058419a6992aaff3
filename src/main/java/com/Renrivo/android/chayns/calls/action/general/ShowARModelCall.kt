/*
 * Asks the host to display the model at modelUrl and registers two callbacks. The first forwards a
 * nullable Int error code under the onError name. The second forwards a list of MediaResult
 * entries under the callback name. The companion object defines the error codes, all negative.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.net.Uri

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

import java.util.ArrayList

class ShowARModelCall : BaseChaynsCall() {

    @JSONOptionalRequired
    var onError: String? = null

    @JSONRequired
    var modelUrl: String? = null

    @JSONOptionalRequired
    var callback: String? = null

    override fun call(requestHandler: BaseCallsInterface) {
        // modelUrl is parsed into a Uri before the call, so the interface receives a Uri rather
        // than the raw string.
        requestHandler.callInterface.showARModel(
            Uri.parse(modelUrl),
            object : Callback<Int?> {
                // errorCode is nullable, so a null can reach injectJavascript here.
                override fun callback(errorCode: Int?) {
                    injectJavascript(requestHandler, onError, errorCode)
                }
            },
            object : Callback<ArrayList<MediaResult>> {
                override fun callback(mediaResults: ArrayList<MediaResult>) {
                    injectJavascript(requestHandler, callback, mediaResults)
                }
            }
        )
    }

    data class MediaResult(
        val url: String,
        val isVideo: Boolean,
        val size: Float
    )

    /**
     * Error codes run from -1 down to -7. Each is distinct, and none is zero or positive.
     */
    companion object {
        const val UNKNOWN_ERROR = -1
        const val CAMERA_DENIED = -2
        const val DEVICE_NOT_SUPPORTED = -3
        const val FILE_NOT_SUPPORTED = -4
        const val COMPONENT_INSTALL_REQUESTED = -5
        const val INVALID_URL = -6
        const val MODEL_DOWNLOAD_FAILED = -7
    }
}
