/*
 * A Runnable that, when run, hides the given StartLoginActivity's small wait cursor.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.StartLoginActivity

class HideWaitCursorRunnable(private val startLoginActivity: StartLoginActivity) : Runnable {
    override fun run() {
        startLoginActivity.hideSmallWaitCursor()
    }
}
