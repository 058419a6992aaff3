/*
 * Animation listener for SlitteActivity that prepares and then finishes showing the site view. At
 * start it pauses the web view of a current NewURLFragment, marks the site view created and
 * schedules hiding the centre icon. At end it clears the bottom navigation selection and sets the
 * status bar colours from the site colour mode.
 */
package com.Renrivo.android.slitte

import android.os.Build
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.google.android.material.bottomnavigation.BottomNavigationMenuView

class SlitteActivitySetupChaynsSiteAnimationsClosure internal constructor(private val activity: SlitteActivity) : Animation.AnimationListener {
    override fun onAnimationStart(paramAnimation: Animation) {
        val currentFragment = activity.navigationManager?.currentFragment
        if (currentFragment is NewURLFragment) {
            val webView = currentFragment.webView
            webView?.onPause()
        }
        activity.chaynsSiteViewCreated = true
        // Handler() uses the looper of the calling thread, and runOnUiThread hides the centre icon
        // on the UI thread after 10000 ms.
        Handler().postDelayed({
            activity.runOnUiThread {
                val centerIcon = activity.centerIcon
                centerIcon?.visibility = View.GONE
            }
        }, 10000)
    }

    override fun onAnimationEnd(paramAnimation: Animation) {
        val rlChaynsContent = activity.rlChaynsContent
        // Posting to the content layout defers the bottom bar and status bar updates until that
        // view's queued work has run, and a null layout skips all of them.
        rlChaynsContent?.post {
            activity.runOnUiThread {
                //Clear BottomView selection
                val customBottomNavigationView = activity.customBottomNavigationView
                customBottomNavigationView?.clearSelection()

                //Change Background to inactive Color
                if (SlitteApp.isChaynsApp()) {
                    val bottomNavigationMenuView = activity.bottomNavigationView?.getChildAt(0) as BottomNavigationMenuView
                    bottomNavigationMenuView.setBackgroundColor(ContextCompat.getColor(activity, R.color.bnv_inactive_bgcolor))
                    activity.clearBottomViewSelection()
                }

                if (Build.VERSION.SDK_INT >= 23 &&
                        activity.chaynsSiteColorMode != null && activity.chaynsSiteViewColor != null) {
                    // Inside the chayns app the background comes from the site's mode and colour.
                    // Elsewhere takeIf yields null and the ColorManager background is used.
                    SlitteApp.setStatusBarColor(
                            SlitteActivity.instance,
                            activity.getTappBackground(activity.chaynsSiteColorMode!!, activity.chaynsSiteViewColor)
                                    .takeIf { SlitteApp.isChaynsApp() } ?: ColorManager.getINSTANCE().tappBackground)
                }
                // Outside the chayns app the site mode is overwritten with the global mode, so the
                // text colour below follows it.
                if (!SlitteApp.isChaynsApp()) {
                    activity.chaynsSiteColorMode = ColorManager.getINSTANCE().mode
                }
                SlitteApp.setStatusBarTextColor(SlitteActivity.instance,
                        activity.chaynsSiteColorMode != null && activity.chaynsSiteColorMode === ColorManager.MODE.DARK)
            }
        }
    }

    override fun onAnimationRepeat(paramAnimation: Animation) {}
}
