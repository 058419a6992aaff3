/*
 * Shows the wait cursor in two stages. First it shows a faint layout that fades in. Then, if the
 * layout is still visible after the timeout, it turns it into an opaque, wider card with a
 * message. The hide step resets this expanded state.
 */
package com.Renrivo.android.slitte

import android.content.res.Resources
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat

internal class BaseFragmentActivityShowWaitCursorClosure2(private val activity: BaseFragmentActivity, private val text: String?, private val timeout: Long?) : Runnable {
    override fun run() {
        val animation = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_in)
        val drawable1 = ContextCompat.getDrawable(activity, R.drawable.waitcursor_card_view)
        drawable1?.alpha = 77
        activity.rlWaitCursor.background = drawable1
        activity.rlWaitCursor.visibility = View.VISIBLE
        activity.rlWaitCursor.animation = animation

        // Handler() with no looper binds to the calling thread's looper, so run() must execute on
        // a thread that has one, such as the main thread.
        val handler = Handler()
        handler.postDelayed({
            // If the hide step set the layout to GONE before the delay elapsed, the expansion is
            // skipped.
            if (activity.rlWaitCursor.visibility == View.VISIBLE) {
                val textView = activity.findViewById<TextView>(R.id.tvWaitCursor)
                val drawable = ContextCompat.getDrawable(activity, R.drawable.waitcursor_card_view)
                // 230 of 255 alpha is about 90% opacity, compared with 77 in the first stage.
                drawable?.alpha = 230
                activity.rlWaitCursor.background = drawable

                val layoutParams = activity.rlWaitCursor.layoutParams
                val scale = Resources.getSystem().displayMetrics.density
                // 255dp in pixels, for example 765px at density 3.0.
                layoutParams.width = (255 * scale).toInt()

                if (text != null) {
                    textView.text = text
                } else {
                    textView.setText(R.string.wait_cursor_text)
                }

                textView.visibility = View.VISIBLE
            }
        }, timeout ?: 5000L)
    }
}
