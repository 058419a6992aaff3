/*
 * Posted by LocationAnimationInEndRunnable. It asks the QR scanner dialog, if present, to resize
 * its drag view with false.
 */
package com.Renrivo.android.slitte

internal class ResizeQrScannerDragViewRunnable(private val parent: LocationAnimationInEndRunnable) :
    Runnable {
    override fun run() {
        parent.activity.slidingQRScannerLayout?.qrScannerDialog?.resizeDragView(false)
    }
}
