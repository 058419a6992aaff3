/*
 * Hides the activity's wait cursor layout. If the layout is visible, it starts a fade-out, and
 * when that fade ends it restores the compact look: faint background, 70dp width and hidden text.
 */
package com.Renrivo.android.slitte

import android.content.res.Resources
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat

internal class BaseFragmentActivityHideWaitCursorClosure2(private val activity: BaseFragmentActivity) : Runnable {

    override fun run() {
        if (activity.rlWaitCursor.visibility == View.VISIBLE) {

            val animation = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_out)

            activity.rlWaitCursor.animation = animation
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    val drawable1 = ContextCompat.getDrawable(activity, R.drawable.waitcursor_card_view)
                    // 77 of 255 alpha, about 30% opacity, matches the faint state the show step
                    // sets first.
                    drawable1?.alpha = 77
                    activity.rlWaitCursor.background = drawable1

                    val layoutParams = activity.rlWaitCursor.layoutParams
                    val scale = Resources.getSystem().displayMetrics.density
                    // 70dp in pixels, for example 140px at density 2.0, which undoes the 255dp
                    // width set by the delayed expand step.
                    layoutParams.width = (70 * scale).toInt()

                    activity.findViewById<TextView>(R.id.tvWaitCursor).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        // Runs right away, not after the fade, so a pending expand check in the show step sees
        // GONE and skips.
        activity.rlWaitCursor.visibility = View.GONE
    }
}
