/*
 * Runs a kiosk screen that keeps the system bars hidden and opens the app mode settings after a
 * set number of quick taps, asking for a password first when one is configured. dispatchTouchEvent
 * counts each finger-down, and AppModeResetTask, posted on the main-thread handler, sets the count
 * back to zero. changingAppModeSettings is set just before the settings screen starts. onResume
 * then checks the reloaded settings and may close the activity, and onStop skips the forced
 * restart while the flag is set.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.MotionEvent
import android.view.View
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class KioskTappActivity : ExclusiveActivity() {

    /**
     * True only while the settings screen is open from here, so onStop does not restart the app
     * and onResume knows to re-check the settings.
     */
    private var changingAppModeSettings: Boolean = false
    private var m_appModeClickCount: Int = 0
    private var m_appModeResetTask: AppModeResetTask? = null
    /**
     * Reloaded in each onResume; while null, taps are counted but never open the settings.
     */
    private var m_appModeSettings: AppModeSettings? = null
    private var m_handler: Handler? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavBar()
        // Re-hides the bars whenever the system shows them again, such as after a swipe from the
        // screen edge.
        this.window.decorView.setOnSystemUiVisibilityChangeListener { hideNavBar() }
        m_handler = Handler(this.mainLooper)
        m_urlFragment?.setIamKioskMode(true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            m_appModeClickCount++
            if (m_appModeSettings != null && m_appModeClickCount >= m_appModeSettings!!.tapCount) {
                m_appModeClickCount = 0

                // A null or empty password gives length 0 and opens the settings screen at once;
                // any other length asks for input first.
                when (if (m_appModeSettings != null && m_appModeSettings!!.password != null) m_appModeSettings!!.password!!.length else 0) {
                    0 -> {
                        changingAppModeSettings = true

                        val intent = Intent(this, AppModePreferenceActivity::class.java)
                        startActivity(intent)
                    }

                    else -> DialogManager.showInputDialog(this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, object : IValueCallback<String?> {
                        override fun callback(result: String?) {
                            // A wrong or cancelled entry only hides the bars again, and the tap
                            // count stays at zero.
                            if (result != null && m_appModeSettings?.password?.contentEquals(result) == true) {
                                changingAppModeSettings = true
                                val intent = Intent(this@KioskTappActivity, AppModePreferenceActivity::class.java)
                                startActivity(intent)
                            }

                            hideNavBar()
                        }
                    }, m_appModeSettings!!.automaticClose)
                }
            }
            when (m_appModeResetTask) {
                null -> {
                }

                else -> m_appModeResetTask = null
            }
            // Each down event posts a new reset that sets the count to zero after 2000 ms.
            val resetTask = AppModeResetTask()
            m_appModeResetTask = resetTask
            m_handler?.postDelayed(resetTask, 2000)
        }
        // Taps still go on to the views, so counting them never blocks normal touch handling.
        return super.dispatchTouchEvent(ev)
    }

    public override fun onResume() {
        super.onResume()
        m_appModeSettings = SlitteApp.getAppModeSettings()
        if (changingAppModeSettings) {
            val selectedTab = tab
            // A null tappId in the settings falls back to the tab's own id, so the comparison is
            // equal and the activity stays open. Only a different configured id closes it.
            if (selectedTab != null && (m_appModeSettings?.tappId ?: selectedTab.getTappID()) != selectedTab.getTappID()) {
                finish()
            } else if (m_appModeSettings?.isEnabled == false) {
                finish()
            } else {
                hideNavBar()
            }
            changingAppModeSettings = false
        }

        if (m_appModeSettings?.isNFCAlwaysEnabled == true) {
            EventBus.getInstance().post(OnNFCEvent(true))
        }

        try {
            EventBus.getNotificationInstance().unregister(m_busEventListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        val wb = WebDialog.getInstance()
        // Super is never called, so Back does nothing here unless the web dialog is open, and then
        // it goes to that dialog.
        if (wb != null && wb.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        }
    }

    public override fun onStop() {
        super.onStop()
        Log.v(TAG, "onStop")
        //Auto Restart App, if in App Mode
        if (!changingAppModeSettings) {
            if (m_appModeSettings?.isForceRestartAfterLeaving == true) {
                val intent = Intent(this, SlitteSplashScreenActivity::class.java)
                // The splash screen starts a fresh task, and then the whole process is killed, so
                // the app starts again from its start-up flow.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
                Process.killProcess(Process.myPid())
            }
        }
    }

    private fun hideNavBar() {
        var uiOptions = 0
        if (Build.VERSION.SDK_INT >= 14) uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // The flags are different bits and start from 0, so the xor adds each flag just as or
        // would, and API 19+ ends up with all three.
        if (Build.VERSION.SDK_INT >= 16) uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 19) uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        this.window.decorView.systemUiVisibility = uiOptions
    }

    private inner class AppModeResetTask : Runnable {
        override fun run() {
            Log.v(TAG, "AppModeResetTask")
            m_appModeClickCount = 0
        }
    }

    companion object {
        private val TAG = KioskTappActivity::class.java.name
    }
}
