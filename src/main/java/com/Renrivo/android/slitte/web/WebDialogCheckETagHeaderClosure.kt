/*
 * OkHttp callback that compares a response's ETag header with the one stored on the WebDialog,
 * then posts a follow-up Runnable to the main looper. A stored empty ETag, a changed one (after
 * resetting the dialogs) and an equal one each get their own Runnable. A failed request shows the
 * dialog at once.
 */
package com.Renrivo.android.slitte.web

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class WebDialogCheckETagHeaderClosure internal constructor(internal val dialog: WebDialog, internal val isSetup: Boolean) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        dialog.showWebDialog()
    }

    override fun onResponse(call: Call, response: Response) {
        val eTag: String? = response.header("ETag")
        // Only the header is needed, so the response is closed before any branching.
        response.close()
        if (!TextUtils.isEmpty(eTag)) {
            if (TextUtils.isEmpty(dialog.eTag)) {
                Handler(Looper.getMainLooper()).post(ETagEmptyRunnable(this))
            } else if (dialog.eTag != eTag) {
                // The content changed, so the dialogs are reset and the web view is set up again
                dialog.resetWebDialogs()
                Handler(Looper.getMainLooper()).post(ETagChangedRunnable(this))
            } else {
                Handler(Looper.getMainLooper()).post(ETagUnchangedRunnable(this))
            }
            // Stored after posting. A response with no ETag skips this block, so nothing is posted
            // and the old value stays.
            dialog.eTag = eTag
        }
    }

}
