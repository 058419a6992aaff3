/*
 * Continuation for the asynchronous AR support check. When AR is supported and its components are
 * installed, it registers a one-off result launcher on the activity and launches the scene with
 * the model URL. Otherwise it reports -3 for no AR support or -5 for missing components to
 * onError. ARResultCallback handles the scene's result.
 */
package com.Renrivo.android.slitte.web.call

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.ar.ArActivity
import com.Renrivo.android.slitte.ar.SceneActivity
import com.renrivo.utilities.logger.Log
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference

internal class ARSupportResult internal constructor(
    val factory: ChaynsARFactory,
    val onError: Callback<Int>,
    val onSuccess: Callback<ArrayList<ShowARModelCall.MediaResult>>,
    val modelUrl: Uri
) : (Boolean) -> Unit {

    override fun invoke(supported: Boolean) {
        // AR is not supported
        if (!supported) {
            Log.i(ChaynsARFactory.TAG, "Device does not support AR!")
            onError.callback(-3)
            return
        }

        // Check if AR Components are missing
        if (!ArActivity.isARInstalled(factory.webView.activity)) {
            Log.i(ChaynsARFactory.TAG, "Device is missing components!")
            onError.callback(-5)
            return
        }

        // Created before registration so ARResultCallback can read the very launcher it belongs to
        // and unregister it.
        val launcher = AtomicReference<ActivityResultLauncher<Uri>?>()
        launcher.set(null)

        // The cast depends on ChaynsARFactory's AppCompatActivity check. This register overload
        // takes no lifecycle owner, so the launcher stays registered until ARResultCallback
        // unregisters it.
        launcher.set((factory.webView.activity as AppCompatActivity).activityResultRegistry.register(
            "showARModel",
            SceneActivity.createLaunchContract(),
            ARResultCallback(this@ARSupportResult, launcher)
        ))

        launcher.get()!!.launch(modelUrl)
    }
}
