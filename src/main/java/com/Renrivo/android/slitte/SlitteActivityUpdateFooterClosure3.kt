/*
 * Shared click listener that logs the user out on each tap, passing false and a reason text.
 */
package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.LoginManager

internal object SlitteActivityUpdateFooterClosure3 : View.OnClickListener {
    override fun onClick(view: View?) {
        LoginManager.getInstance().logout(false, "Used logout button")
    }
}
