/*
 * After 200 ms, collapses the sliding QR scanner panel when sliding scanning is enabled, and
 * otherwise hides the scanner.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout

internal class SlitteActivityCloseSlidingQRScannerClosure(val activity: SlitteActivity) : Runnable {
    override fun run() {
        Handler().postDelayed({
            // A null flag counts as disabled.
            if (SlitteApp.isEnableSlidingQrScanner == true) {
                activity.slidingQRScannerLayout?.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            } else {
                activity.hideSlidingQRScanner()
            }
        }, 200)
    }

}
