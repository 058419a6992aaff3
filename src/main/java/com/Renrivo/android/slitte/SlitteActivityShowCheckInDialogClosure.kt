/*
 * Callback that, on a true result, stores the current time as the last check-in dialog showing and
 * opens a dialog with the configured check-in notice. Its confirm button checks in through
 * LoginManager with the activity's callback manager, and cancel has no listener.
 */
package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

class SlitteActivityShowCheckInDialogClosure internal constructor(private val activity: SlitteActivity) : IValueCallback<Boolean> {
    override fun callback(b: Boolean?) {
        // A null or false result does nothing and leaves the stored time unchanged.
        if (b != true) {
            return
        }

        //remember when the dialog was last shown
        Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW", System.currentTimeMillis())

        //show dialog
        DialogManager.show(activity, null, SettingsManager.getINSTANCE(activity).getCheckInNotice(), "CheckIn", object : View.OnClickListener {
            override fun onClick(view: View?) {
                LoginManager.getInstance()!!.checkIn(activity, activity.callbackManager)
            }
        }, activity.resources.getString(R.string.cancel), null, false)
    }
}
