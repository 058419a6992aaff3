/*
 * Hides the centre and bottom temporary icons when run, skipping either one that is null.
 */
package com.Renrivo.android.slitte

import android.view.View
import android.widget.ImageView

internal class HideChaynsLogoRunnable(private val ivTempIconCenter: ImageView?, private val ivTempIconBottom: ImageView?) : Runnable {
    override fun run() {
        ivTempIconCenter?.setVisibility(View.GONE)
        ivTempIconBottom?.setVisibility(View.GONE)
    }
}
