/*
 * Fetches a lock by id from the backend and creates it when the fetch fails. run prepares a Looper
 * on the current thread, then sends a GET to "/id/<lockId>". A successful reply goes straight to
 * the given callback. An error instead calls factory.createLock with the calling code, id, name
 * and that same callback, so a fetched lock and a newly created one are reported to the same
 * callback.
 */
package com.Renrivo.android.slitte.web.call

import android.os.Looper

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.android.volley.Request
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType

class ChaynsViansLockAssembleFactoryCreateOrGetLockClosure(val factory: ChaynsViansLockAssembleFactory, val lockId: String, val callback: RemoteLockCreateResponse.CreateLockCallback, val callingCode: String, val lockName: String) : Runnable {
    override fun run() {
        try {
            // Looper.prepare throws if this thread already has a Looper, so a second run on the
            // same thread ends in the catch below.
            Looper.prepare()
            factory.doRemoteLockBackendRequest(
                Request.Method.GET,  "/id/" + lockId, null, object : RemoteLockCreateResponse.CreateLockCallback {
                    override fun onResponseReceived(response: RemoteLockCreateResponse?) {
                        callback.onResponseReceived(response)
                    }

                    // the lock could not be fetched, so create it instead
                    override fun onError(e: AssembleViansLockCall.AssembleViansLockResult.BleLockException?) {
                        factory.createLock(callingCode, lockId, lockName, callback)
                    }
                })
        } catch (e: java.lang.Exception) {
            // Only failures raised while starting the request reach this point; errors from the
            // request itself arrive through onError above.
            callback.onError(AssembleViansLockCall.AssembleViansLockResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, e.message))
        }
    }

}
