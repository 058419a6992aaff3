/*
 * Opens a login session with the given alias and password, then schedules takeScreenshots 10000 ms
 * later on the activity's shared UI handler; nothing is scheduled when UIHandler is null.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import com.Renrivo.android.slitte.manager.LoginManager

internal class ScreenShotLoginRunnable(private val slitteActivity: SlitteActivity, private val loginAlias: String, private val loginPassword: String) : Runnable {

    override fun run() {
        LoginManager.getInstance().openTobitSession(loginAlias, loginPassword)
        SlitteActivity.UIHandler?.postDelayed({ slitteActivity.takeScreenshots() }, 10000)
    }

}
