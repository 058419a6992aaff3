package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteActivity
import com.renrivo.utilities.logger.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Reads the unread items of the smart client inbox into the badge of its bottom tab.
 */
class UpdateSmartClientBadgesCallback(val manager: LoginManager) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w(LoginManager.TAG, e, "updateSmartClientBadges failed")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) return
            val count = JSONObject(it.body?.string() ?: "{}").optInt("unreadItemCount", 0)
            manager.badgesText = if (count > 0) count.toString() else null
            SlitteActivity.getInstance()?.updateSmartClientBadges()
        }
    }
}
