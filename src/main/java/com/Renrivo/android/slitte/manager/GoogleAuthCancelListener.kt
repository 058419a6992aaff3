/*
 * Handles the user cancelling the Google auth dialog: if the manager's wrapped activity is a
 * TobitLoginActivity, it shows the login screen again, then logs the cancellation.
 */
package com.Renrivo.android.slitte.manager

import android.content.DialogInterface

import com.Renrivo.android.slitte.TobitLoginActivity
import com.renrivo.utilities.logger.Log

class GoogleAuthCancelListener(private val runnable: GoogleAuthRunnable) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (runnable.manager.wrappActivity is TobitLoginActivity) {
            (runnable.manager.wrappActivity as TobitLoginActivity).showLoginActivity()
        }
        Log.i(LoginManager.TAG, "Google Login cancelled")
    }
}
