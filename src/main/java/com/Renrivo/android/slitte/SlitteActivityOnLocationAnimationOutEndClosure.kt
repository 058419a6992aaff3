/*
 * Moves onto the activity's UI thread to run the location animation-end reset.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityOnLocationAnimationOutEndClosure(val activity: SlitteActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread(LocationAnimationOutEndInnerRunnable(this))
    }
}
