/*
 * Singleton media scanner listener that only logs, at verbose level, the path and content URI
 * reported when a scan completes; either may be null.
 */
package com.Renrivo.android.slitte

import android.media.MediaScannerConnection
import android.net.Uri
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

internal object SlitteActivityTakeScreenshotClosure : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.v(SlitteActivity.TAG, "onScanCompleted - ExternalStorage", LogData().add("path", path).add("uri", uri))
    }
}
