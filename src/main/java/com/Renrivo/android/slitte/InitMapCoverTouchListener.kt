/*
 * Touch listener that records where a gesture starts in fields on the activity. While the panel is
 * COLLAPSED or NONINFOCENTER it returns false, so touches pass through. Otherwise it consumes
 * events. A cancelled gesture that barely moved hides the keyboard and schedules a delayed panel
 * collapse.
 */
package com.Renrivo.android.slitte

import android.content.Context
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState

import kotlin.math.abs

internal class InitMapCoverTouchListener(val activity: SlitteActivity) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (activity.slidingQRScannerLayout?.panelState == PanelState.COLLAPSED || activity.slidingQRScannerLayout?.panelState == PanelState.NONINFOCENTER) {
            return false
        }

        val action = motionEvent.action
        val mLastMotionX = motionEvent.x
        val mLastMotionY = motionEvent.y
        // The differences use the start stored by an earlier ACTION_DOWN, which this event may
        // overwrite, so they only matter for later events.
        val diffX = mLastMotionX - activity.initialCoverMotionX
        val diffY = mLastMotionY - activity.initialCoverMotionY
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activity.initialCoverMotionX = mLastMotionX
                activity.initialCoverMotionY = mLastMotionY
            }

            MotionEvent.ACTION_CANCEL -> {
                // A move of 10 pixels or more on either axis counts as a drag. For example, diffX
                // of -12 consumes the event without collapsing.
                if (abs(diffX) >= 10 || abs(diffY) >= 10) {
                    return true
                }
                val imm =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
                // The collapse runs 100 ms after the keyboard hide request.
                Handler().postDelayed(InitMapCoverCollapseRunnable(this), 100)
                return false
            }
        }

        // consume the event
        return true
    }
}
