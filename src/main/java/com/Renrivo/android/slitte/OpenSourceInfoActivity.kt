/*
 * Shows the open source notice layout with the screen kept on. The home button and Back close it
 * with no exit animation, except that Back goes to the web dialog while that dialog is shown.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class OpenSourceInfoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_open_source)
    }

    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")
        when(item.itemId) {

            android.R.id.home -> {
                finish()
                // Zero resources turn off the close transition.
                overridePendingTransition(0, 0)
            }
        }
        // Still returns the superclass result after finishing, so the home item is not marked as
        // consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")
        val wb = WebDialog.getInstance()
        // While the web dialog is shown, Back is passed to it as an event and this screen stays
        // open.
        if (wb != null && wb.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private val TAG = OpenSourceInfoActivity::class.java.name
    }
}
