/*
 * Failure handler for a Task that only prints the stack trace.
 */
package com.Renrivo.android.slitte

import com.google.android.gms.tasks.OnFailureListener

internal object SlitteSplashScreenActivityStartSlitteActivityClosure2 : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
    }

}
