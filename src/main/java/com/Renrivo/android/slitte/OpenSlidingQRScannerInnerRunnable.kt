/*
 * Opens the sliding QR scanner once the delay set by SlitteActivityOpenSlidingQRScannerClosure has
 * passed: it raises the flag, applies the code type and formats, then expands the panel.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout

internal class OpenSlidingQRScannerInnerRunnable(private val parent: SlitteActivityOpenSlidingQRScannerClosure) : Runnable {
    override fun run() {
        parent.activity.isShowSlidingQRScanner = true

        parent.activity.slidingQRScannerLayout?.setQrCodeType(parent.codeType, parent.codeFormats)

        parent.activity.slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }
}
