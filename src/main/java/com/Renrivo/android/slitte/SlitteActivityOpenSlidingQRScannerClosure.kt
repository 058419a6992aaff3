/*
 * Posts OpenSlidingQRScannerInnerRunnable after the delay held in the atomic reference. The delay
 * must be set before run, and run needs a thread with a Looper for the Handler.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import java.util.concurrent.atomic.AtomicReference

internal class SlitteActivityOpenSlidingQRScannerClosure(val activity: SlitteActivity, val codeType: QRScanCall.CodeType, val codeFormats: IntArray, val delay: AtomicReference<Int?>) : Runnable {
    override fun run() {
        Handler().postDelayed(OpenSlidingQRScannerInnerRunnable(this), delay.get()!!.toLong())
    }
}
