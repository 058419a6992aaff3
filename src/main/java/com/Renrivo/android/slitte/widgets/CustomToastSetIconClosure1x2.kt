/*
 * Runnable that sets the icon drawable and shows the view; a null drawable clears the image but
 * still leaves the view visible.
 */
package com.Renrivo.android.slitte.widgets

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

internal class CustomToastSetIconClosure1x2(private val icon: ImageView, private val iconDrawable: Drawable?) : Runnable {
    override fun run() {
        icon.setImageDrawable(iconDrawable)
        icon.visibility = View.VISIBLE
        return
    }
}
