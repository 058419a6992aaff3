/*
 * Countdown timer that drives a toast's remaining-time display. Each tick stores the remaining
 * milliseconds on the toast. When the duration timer is shown, each tick also posts the rounded
 * seconds to the timer text view on the UI thread. On finish it posts the toast's close runnable,
 * if set, to the main looper.
 */
package com.Renrivo.android.slitte.widgets

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

class CustomToastSetCountDownTimerClosure internal constructor(private val toast: CustomToast,
                                                               private val timerDuration: Long,
                                                               millisInFuture: Long,
                                                               countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        toast.countdownProgress = millisUntilFinished

        if (toast.showDurationTimer) {
            // Rounds to the nearest second: 2499 ms gives 2, and 2500 ms gives 3.
            val secondsLeft: Int = (Math.round(millisUntilFinished.toDouble() / 1000)).toInt()
            toast.activity.runOnUiThread(Runnable {
                // no progress text view => don't set the text
                toast.timerProgressTextView?.text = secondsLeft.toString()
            })
        }
        return
    }

    override fun onFinish() {
        val runnable: Runnable? = toast.closeRunnable
        if (runnable != null) {
            Handler(Looper.getMainLooper()).post(runnable)
        }
        return
    }
}
