/*
 * Implements ARFactory.showARModel for a chayns web view by checking preconditions and then
 * starting the AR support check with ARSupportResult as its continuation. A null activity or one
 * that is not an AppCompatActivity reports -1, and a model file of an unsupported format reports
 * -4.
 */
package com.Renrivo.android.slitte.web.call

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.ARFactory
import com.Renrivo.android.slitte.ar.ArActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.ArrayList

class ChaynsARFactory(val webView: IChaynsWebView) : ARFactory {

    companion object {
        /**
         * Log tag also used by ARSupportResult and ARResultCallback.
         */
        internal val TAG: String = ChaynsARFactory::class.java.name
    }

    override fun showARModel(
        modelUrl: Uri,
        onError: Callback<Int>,
        onSuccess: Callback<ArrayList<ShowARModelCall.MediaResult>>
    ) {
        val activity = webView.activity
        if (activity == null) {
            Log.e(TAG, "Context null during call 272")
            onError.callback(-1)
            return
        }

        // The activity is read a second time for the type check. Passing this check is what allows
        // ARSupportResult to cast to AppCompatActivity later.
        val activityWeb = webView.activity
        if (activityWeb !is AppCompatActivity) {
            Log.e(TAG, "Call 272 can only get called from AppCompatActivity!")
            onError.callback(-1)
            return
        }

        // Not supported file format
        if (!ArActivity.isFileSupported(modelUrl)) {
            Log.i(TAG, "Unable to show AR model", LogData().add("modelUrl", modelUrl))
            onError.callback(-4)
            return
        }

        // Completes asynchronously; all later error and success reporting happens in
        // ARSupportResult.
        ArActivity.isARSupported(activity, ARSupportResult(this, onError, onSuccess, modelUrl))
    }

}
