/*
 * Gives every activity that extends BaseActivity the same look and the same callback forwarding.
 * During onCreate it adjusts window flags on older devices and creates the Facebook
 * CallbackManager. It then colors the action bar and status bar and sets the recents task
 * description. When SlitteApp.isChaynsApp() is false, colors come from ColorManager. When it is
 * true, they come from light or dark resource colors, chosen by the system dark mode or by the
 * color mode of the location fragment open in SlitteActivity.instance. Lifecycle, activity-result
 * and permission callbacks are passed on to CustomToast, the CallbackManager, BluetoothManager and
 * PermissionManager.
 */
package com.Renrivo.android.slitte

import android.app.ActivityManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.widgets.CustomToast
import com.facebook.CallbackManager
import com.renrivo.utilities.logger.Log

open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate, so reading it before onCreate has run throws
     * UninitializedPropertyAccessException. The private setter lets subclasses read it but not
     * replace it.
     */
    lateinit var callbackManager: CallbackManager
        private set

    /**
     * Returns at once when there is no support action bar. Title restyling and back-arrow tinting
     * happen only when isChaynsApp() is true; otherwise only the ColorManager toolbar background
     * is applied.
     */
    fun setActionBarColor() {
        if (supportActionBar ?: return != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            if (!SlitteApp.isChaynsApp()) {
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            } else {
                // Dark when either the system is in dark mode or the open location fragment
                // reports DARK. A null instance, manager or fragment makes the second check false.
                if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
                    supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)))
                } else {
                    supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)))
                }
                val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
                val abSubtitle = supportActionBar!!.title
                // Wraps the current title so that the color, size and typeface spans below can
                // each cover its full length.
                val s = SpannableString(abSubtitle)
                // tint the title and the back arrow to match the current color mode
                if (SlitteApp.isChaynsApp() && !SlitteApp.isDarkModeOn(this) && SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode != ColorManager.MODE.DARK) {
                    // Inside this isChaynsApp branch, this condition is the light case, so the
                    // title and arrow take the default scheme color. The next condition is the
                    // dark case, which uses white.
                    s.setSpan(ForegroundColorSpan(SlitteApp.defaultColorSchemeColor), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(SlitteApp.defaultColorSchemeColor, BlendModeCompat.SRC_ATOP)
                } else if (SlitteApp.isChaynsApp() && (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK)) {
                    s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP)
                } else {
                    s.setSpan(ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    upArrow!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ColorManager.getINSTANCE().menuActiveIcon, BlendModeCompat.SRC_ATOP)
                }
                // The value 28 with dip set to true is read as 28 density-independent pixels, so
                // the title size scales with screen density.
                s.setSpan(AbsoluteSizeSpan(28, true), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                s.setSpan(TypefaceSpan("sans-serif"), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                // The tinted drawable has to be set as the home-as-up indicator before the tint
                // shows on the action bar.
                supportActionBar!!.setHomeAsUpIndicator(upArrow)
                supportActionBar!!.title = s

            }
        }
    }

    /**
     * Sets the background first, then the text color. The text-color step returns early below API
     * 23 (M), so older devices get only the background.
     */
    fun setStatusBarColor() {
        if (SlitteApp.isChaynsApp()) {
            if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
                SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode))
            } else {
                SlitteApp.setStatusBarColor(this,  ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode))
            }
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        var newStatusBarTextColor: Boolean
        if (SlitteApp.isChaynsApp()) {
            // for chayns app only dark mode can change status bar text color
            if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
                newStatusBarTextColor = true

            } else {
                newStatusBarTextColor = false
            }
        } else {
            // Outside isChaynsApp builds, the choice follows ColorManager's mode rather than the
            // system dark-mode setting.
            newStatusBarTextColor = ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
        }
        // Passes true for the dark cases; how true is turned into a text color is decided inside
        // SlitteApp.setStatusBarTextColor.
        SlitteApp.setStatusBarTextColor(this, newStatusBarTextColor)
    }

    /**
     * Open so that subclasses can override it. onCreate does not call it, so it runs only when a
     * subclass or other caller invokes it.
     */
    open fun setNavigationBarColor() {
        if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
            SlitteApp.setNavigationBarColor(this, true)
        } else {
            SlitteApp.setNavigationBarColor(this, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "BaseActivitiy")
        // Below API 23 the window is set to draw system bar backgrounds and given a translucent
        // status bar. This runs before super.onCreate so the flags are in place before the window
        // content is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        super.onCreate(savedInstanceState)
        // Created here because onActivityResult passes every result to it; a result arriving
        // without this step would hit an uninitialized property.
        callbackManager = CallbackManager.Factory.create()
        // Reads supportActionBar at this moment, so an action bar that a subclass sets up later
        // stays unstyled unless setActionBarColor is called again.
        setActionBarColor()
        setStatusBarColor()
        // Change Task description in recents for Android P ( 28 ) for every activity in Slitte
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTaskDescription(
                ActivityManager.TaskDescription(
                    getString(R.string.location_name),
                    R.drawable.icon_286x286, // recents icon
                    ColorManager.getINSTANCE().toolbar
                )
            )
        } else {
            val icon = BitmapFactory.decodeResource(resources, R.drawable.icon_286x286)
            setTaskDescription(
                ActivityManager.TaskDescription(
                    getString(R.string.location_name),
                    icon, // recents icon
                    ColorManager.getINSTANCE().toolbar // recents title bar color
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches the CallbackManager, whatever its request code.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (SlitteApp.isChaynsApp()) {
            when (requestCode) {
                // Request code 16 is handled only when isChaynsApp() is true. It runs the
                // Bluetooth enable callback whatever resultCode holds, so the callback gets no
                // success or cancel information from here.
                16 -> {
                    BluetoothManager.getInstance().executeNativeBluetoothEnableCallback()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The toast is tied to this activity's lifecycle: resumed here, paused in onPause, and
        // destroyed in onDestroy before super.onDestroy runs.
        CustomToast.resumeToast(this)
    }

    override fun onPause() {
        super.onPause()
        CustomToast.pauseToast(this)
    }

    override fun onDestroy() {
        CustomToast.destroyToast(this)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded for every request code, after the default handling in super.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * The fully qualified class name, used as the log tag in onCreate.
         */
        private val TAG = BaseActivity::class.java.name
    }
}
