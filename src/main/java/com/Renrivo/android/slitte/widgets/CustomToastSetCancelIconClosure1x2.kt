/*
 * Runnable that shows the cancel icon with the given drawable, first applying new constraint
 * layout params when they are supplied.
 */
package com.Renrivo.android.slitte.widgets

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

internal class CustomToastSetCancelIconClosure1x2(private val params: ConstraintLayout.LayoutParams?,
                                                  private val icon: ImageView,
                                                  private val iconDrawable: Drawable?
) : Runnable {
    override fun run() {
        // Null params keep the icon's current layout params, so only the drawable and the
        // visibility change.
        if (params != null) {
            icon.layoutParams = params
        }
        icon.setImageDrawable(iconDrawable)
        icon.visibility = View.VISIBLE
        return
    }
}
