/*
 * Runnable that selects the first tapp on the current SlitteActivity and then builds a site view
 * from the stored bundle.
 */
package com.Renrivo.android.slitte

import android.os.Bundle

internal class SlitteSplashScreenActivityStartSlitteActivityClosure3( private val bundle: Bundle) : Runnable {

    override fun run() {
        val slitteActivity = SlitteActivity.getInstance()
        // Each call is skipped when getInstance returns null.
        slitteActivity?.selectFirstTapp()
        SlitteActivity.getInstance()?.createChaynsSiteView(bundle)
    }

}
