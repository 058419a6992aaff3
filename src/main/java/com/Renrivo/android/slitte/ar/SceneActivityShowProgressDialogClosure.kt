package com.Renrivo.android.slitte.ar

import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt

// Converts upload progress into a percentage and hands it to the UI thread.
internal class SceneActivityShowProgressDialogClosure(val activity: SceneActivity, val ivUploadProgressBar: ImageView?,
    val tvProgress: TextView?, val progressString: String) : (Double, Double) -> Unit {

    override fun invoke(currentSize: Double, totalSize: Double) {
        // Rounds to a whole percent, e.g. 2.5 of 10.0 gives 25.
        val currentNumber = (currentSize / totalSize * 100.0).roundToInt()
        // Views may only be touched on the UI thread, so the update is posted there.
        activity.runOnUiThread(SceneActivityShowProgressDialogClosure1x1(this, currentNumber, currentSize, totalSize))
    }
}
