/*
 * Handles the asynchronous OkHttp reply to a design request. Failures are only logged. A 200
 * reply's JSON "design" object sets the activity's site view color right away on the callback
 * thread. It is then handed to a DesignResponseRunnable on the UI thread. Any parsing error is
 * caught and logged as a warning, so a malformed body never reaches the runnable.
 */
package com.Renrivo.android.slitte

import com.renrivo.utilities.logger.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class DesignRequestCallback(val activity: SlitteActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.d(SlitteActivity.TAG, e, "Design request failed")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.body == null) {
                Log.d(SlitteActivity.TAG, "Design response is null")
                return
            }

            // Replies with any other status are dropped without logging.
            if (response.code == 200) {
                // The body can be read only once, and string() consumes it.
                val body = response.body!!.string()
                val design = JSONObject(body).getJSONObject("design")
                activity
                    .setChaynsSiteViewColor("#" + design.getString("color"))
                activity.runOnUiThread(
                    DesignResponseRunnable(
                        this,
                        design
                    )
                )
            }
        } catch (t: Exception) {
            Log.w(SlitteActivity.TAG, t, "Unhandled error while processing design response")
        }
    }
}
