/*
 * Replaces a progress bar's indeterminate drawable with an animated PNG read from the app's
 * assets.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.widget.ProgressBar

import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader

fun loadWaitCursor(context: Context, progressBar: ProgressBar){
    val loader = AssetStreamLoader(
        context,
        "endless_white.png"
    )
    progressBar.indeterminateDrawable = APNGDrawable(loader)
}
