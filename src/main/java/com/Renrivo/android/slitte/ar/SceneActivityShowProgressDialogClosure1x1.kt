package com.Renrivo.android.slitte.ar

// Shows the upload progress: the bar's width and the uploaded/total megabytes.
internal class SceneActivityShowProgressDialogClosure1x1(val closure: SceneActivityShowProgressDialogClosure, val currentNumber: Int,
    val currentSize: Double, val totalSize: Double) : Runnable {

    override fun run() {
        closure.ivUploadProgressBar?.let {
            // A pivot at the left edge makes the bar grow from the left instead of from its
            // centre.
            it.pivotX = 0f
            // currentNumber is a percentage: 50 fills half the width.
            it.scaleX = currentNumber / 100f
        }
        closure.tvProgress?.text = String.format(closure.progressString, currentSize, totalSize)
    }
}
