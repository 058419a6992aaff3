/*
 * Runnable that takes screenshot 1, then after 2000 ms takes screenshot 2 and finishes the
 * activity.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityTakeScreenshotsClosure(private val activity: SlitteActivity) : Runnable {
    override fun run() {
        activity.takeScreenshot(1)

        // If UIHandler is null, neither the second screenshot nor the finish runs.
        SlitteActivity.UIHandler?.postDelayed({
            activity.takeScreenshot(2)

            activity.finish()
        }, 2000)
    }
}
