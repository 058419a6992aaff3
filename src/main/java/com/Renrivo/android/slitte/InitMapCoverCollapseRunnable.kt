/*
 * Posted with a delay by InitMapCoverTouchListener. It collapses the sliding QR scanner panel
 * unless it is already COLLAPSED or NONINFOCENTER. When the sliding scanner is not enabled, it
 * also hides the scanner half a second later.
 */
package com.Renrivo.android.slitte

import android.os.Handler

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState

internal class InitMapCoverCollapseRunnable(private val listener: InitMapCoverTouchListener) :
    Runnable {
    override fun run() {
        if (listener.activity.slidingQRScannerLayout?.panelState != PanelState.COLLAPSED && listener.activity.slidingQRScannerLayout?.panelState != PanelState.NONINFOCENTER) {
            listener.activity.slidingQRScannerLayout?.panelState = PanelState.COLLAPSED

            // Comparing with true treats a null flag like false, so the scanner is hidden then
            // too.
            if (SlitteApp.isEnableSlidingQrScanner != true) {
                Handler().postDelayed({
                    listener.activity.hideSlidingQRScanner()
                }, 500)
            }
        }
    }
}
