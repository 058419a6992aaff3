/*
 * Receives the AR scene activity's result, unregisters the launcher that produced it, and reports
 * either a negative error code or the returned media URLs. Both go to the callbacks held by
 * ARSupportResult.
 */
package com.Renrivo.android.slitte.web.call

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.slitte.ar.ArActivity
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference

internal class ARResultCallback internal constructor(
    val supportResult: ARSupportResult,
    val launcher: AtomicReference<ActivityResultLauncher<Uri>?>
) : ActivityResultCallback<ArActivity.ARActivityResult> {
    override fun onActivityResult(result: ArActivity.ARActivityResult) {
        // Unregister callback
        launcher.get()?.unregister()

        // Only negative codes count as errors; a null or non-negative code falls through to the
        // URL check.
        if (result.code != null && result.code < 0) {
            Log.i(
                ChaynsARFactory.TAG,
                "Call 272 finished with error",
                LogData().add("code", result.code)
            )
            supportResult.onError.callback(result.code)
            return
        }

        // A null or empty URL list reports to neither callback.
        result.urls?.takeIf(ArrayList<String>::isNotEmpty)?.let {
            // Each URL becomes a MediaResult whose video flag is set when it ends in mp4, e.g.
            // "a.mp4" gives true and "a.glb" gives false.
            supportResult.onSuccess.callback(it.map { url ->
                ShowARModelCall.MediaResult(url, url.endsWith("mp4"), 0.0F)
            } as ArrayList<ShowARModelCall.MediaResult>)
        }
    }
}
