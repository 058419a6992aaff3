/*
 * Touch listener that never consumes events, returning false so they reach other handlers.
 */
package com.Renrivo.android.slitte

import android.view.MotionEvent
import android.view.View

internal object PassThroughTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }
}
