/*
 * Hosts the settings screen. onCreate applies rotation settings, registers a rotation observer and
 * puts SlittePreferenceFragment into the content area. It also colors the content and navigation
 * bar and resets any existing web dialog; onDestroy unregisters the observer and repeats the
 * reset. The static prefActivity points to the live instance between onCreate and onDestroy, so
 * other code can call updateColorMode. Tapping the app-mode menu item enough times before a reset
 * opens AppModePreferenceActivity, behind a password dialog when one is set.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class SlittePreferenceActivity : BaseActivity() {

    private var m_previousColorMode: ColorManager.MODE? = null
    private var m_isColorModeReset: Boolean = false

    private var m_handler: Handler? = null

    /**
     * Most recently posted reset task. Replacing this reference does not remove earlier posts from
     * the handler.
     */
    private var m_appModeResetTask: AppModeResetTask? = null

    /**
     * Taps on the app-mode item counted since the last reset.
     */
    private var m_appModeClickCount: Int = 0

    /**
     * Loaded in onResume. Supplies the tap threshold, password and automaticClose flag; while it
     * is null, taps never open app mode.
     */
    private var m_appModeSettings: AppModeSettings? = null

    private var rotationObserver: ContentObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        SlitteApp.setActivityRotation(this)
        // The observer is kept so onDestroy can unregister it.
        rotationObserver = registerRotationSensor(this)
        super.onCreate(savedInstanceState)
        val transaction = fragmentManager.beginTransaction()
        // This tag must match the lookup in onResume, whose non-null cast throws if the fragment
        // is missing.
        transaction.replace(android.R.id.content, SlittePreferenceFragment(), "PREF_FRAGMANET").commit()
        setContentColor()
        setNavigationBarColor()
        m_handler = Handler(mainLooper)
        // An existing web dialog view is reset to defaults on entry and again in onDestroy.
        if (WebDialog.instance?.webViewDialog != null) {
            WebDialog.instance?.returnDefaultValue()
            WebDialog.instance?.resetWebDialogs()
        }
        prefActivity = this
    }

    fun updateColorMode() {
        setContentColor()
        setActionBarColor()
        setStatusBarColor()
        setNavigationBarColor()
    }

    private fun setContentColor() {
        if (!SlitteApp.isChaynsApp) {
            val layout = findViewById<View>(android.R.id.content)
            layout.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        } else {
            // Uses a fixed light background unless the open location fragment is in dark mode or
            // the system dark mode is on, in which case it uses a fixed dark one.
            if (SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode != ColorManager.MODE.DARK && !SlitteApp.isDarkModeOn(this)) {
                findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#F9F9F9"))
            } else {
                findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#1E1E1E"))
            }
        }
    }


    public override fun onPause() {
        super.onPause()
    }

    public override fun onDestroy() {
        rotationObserver?.let {
            unregisterRotationObserver(this, it)
        }
        // Cleared before super.onDestroy, so the static reference never outlives this instance's
        // destruction.
        prefActivity = null
        super.onDestroy()
        if (WebDialog.instance?.webViewDialog != null) {
            WebDialog.instance?.returnDefaultValue()
            WebDialog.instance?.resetWebDialogs()
        }
    }

    /**
     * Method for creating menu
     * @param menu menu
     * @return boolean
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.v(TAG, "onCreateOptionsMenu")
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_settings, menu)
        menu.clear()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * If back button pressed then finish activity and closing with animation
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        // The slide-out animation is set after super has finished the activity.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
    }

    override fun onResume() {
        super.onResume()
        m_appModeSettings = SlitteApp.getAppModeSettings()
        val preferenceFragment = fragmentManager.findFragmentByTag("PREF_FRAGMANET") as SlittePreferenceFragment
        // The fragment's onResume is called again only while it is visible.
        if (preferenceFragment.isVisible) {
            preferenceFragment.onResume()
        }
    }

/**
 * Inner class, so it can reset the outer activity's tap counter.
 */
private inner class AppModeResetTask : Runnable {

    override fun run() {
        Log.v(TAG, "AppModeResetTask")
        m_appModeClickCount = 0
    }
}

    /**
     * Method for item on option
     * @param item item
     * @return boolean
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean

    {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
            return super.onOptionsItemSelected(item)
        } else if (itemId == R.id.menu_item_settings_app_mode) {
            m_appModeClickCount++

            // check if we need to show pw
            if (m_appModeSettings != null) {
                val appModeTapCount = m_appModeSettings!!.tapCount
                // With tapCount 3, the third tap within the reset window passes this check. A
                // threshold of 0 or 1 passes on the first tap.
                if (m_appModeClickCount >= appModeTapCount) {
                    // reset
                    m_appModeClickCount = 0
                    val appModePassword = m_appModeSettings!!.password
                    // A null or empty password opens app mode directly.
                    if (null != appModePassword && appModePassword.isNotEmpty()) {
                        DialogManager.showInputDialog(this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, object : IValueCallback<String?> {
                            override fun callback(value: String?) {
                                if (value == null) return
                                val pw = m_appModeSettings!!.password
                                // Only an exact match opens app mode. The counter is already zero,
                                // so a wrong entry needs the full tap count again.
                                if (pw.contentEquals(value)) {
                                    startActivity(Intent(this@SlittePreferenceActivity, AppModePreferenceActivity::class.java))
                                }
                            }
                        }, m_appModeSettings!!.automaticClose)
                    } else {
                        startActivity(Intent(this@SlittePreferenceActivity, AppModePreferenceActivity::class.java))
                    }
                }
            }

            // reset poll
            if (null != m_appModeResetTask) {
                m_appModeResetTask = null
            }
            // Each tap posts a new task, and none are removed, so the count returns to zero 2000
            // ms after any earlier tap. With tapCount 3, taps at 0, 0.5 and 1.0 s reach the
            // threshold before the first reset at 2.0 s.
            m_appModeResetTask = AppModeResetTask()
            m_appModeResetTask?.let {
                m_handler?.postDelayed(it, 2000)
            }


            return super.onOptionsItemSelected(item)
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        @JvmStatic
        var prefActivity: SlittePreferenceActivity? = null
            private set
        private val TAG = SlittePreferenceActivity::class.java.name
    }

}
