package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.StartLoginActivity

/**
 * Wraps showSmallWaitCursor so it can be passed as a Runnable.
 */
class ShowWaitCursorRunnable(private val startLoginActivity: StartLoginActivity) : Runnable {
    override fun run() {
        startLoginActivity.showSmallWaitCursor()
    }
}
