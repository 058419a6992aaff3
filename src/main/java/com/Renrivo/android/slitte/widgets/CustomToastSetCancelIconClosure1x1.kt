/*
 * Runnable that hides the cancel icon by setting it GONE, so it takes no layout space.
 */
package com.Renrivo.android.slitte.widgets

import android.view.View
import android.widget.ImageView

internal class CustomToastSetCancelIconClosure1x1(private val icon: ImageView) : Runnable {
    override fun run() {
        icon.visibility = View.GONE
        return
    }
}
