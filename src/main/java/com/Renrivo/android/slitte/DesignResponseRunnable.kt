/*
 * Runs on the UI thread with a parsed design object. It sets the background from the colorMode
 * integer as a string (0 when absent), then refreshes the location colors.
 */
package com.Renrivo.android.slitte

import org.json.JSONObject

internal class DesignResponseRunnable(parent: DesignRequestCallback, private val design: JSONObject) :
    Runnable {
    private val parent: DesignRequestCallback

    init {
        this.parent = parent
    }

    override fun run() {
        parent.activity
            .setBackgroundColor(design.optInt("colorMode", 0).toString())
        parent.activity.setChaynsLocationColors()
    }
}
