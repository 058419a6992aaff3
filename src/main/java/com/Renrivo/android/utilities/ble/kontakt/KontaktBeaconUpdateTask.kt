/*
 * Updates one Kontakt beacon's secure configuration from a background task. doInBackground asks
 * the Kontakt cloud for the device's secure config, then polls the shared finished and success
 * flags that the SDK callbacks set. The callbacks run in order: the cloud fetch stores cfg and
 * opens the BLE connection, onConnected writes cfg's secure request to the device, and a
 * successful write sends the device's response back to the cloud through updateKontaktCloud.
 * onPostExecute closes the connection and reports the result through p.callback.
 */
package com.renrivo.android.utilities.ble.kontakt

import android.os.AsyncTask
import com.kontakt.sdk.android.ble.connection.ErrorCause
import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnection
import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnectionFactory
import com.kontakt.sdk.android.ble.connection.WriteListener
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.Config
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.concurrent.TimeoutException

class KontaktBeaconUpdateTask(private var p: KontaktBeaconUpdateParams) : AsyncTask<Unit, Unit, Boolean>() {
    /**
     * Only callbacks set this flag; doInBackground loops until it is true or the timeout runs out.
     */
    private var finished = false
    /**
     * Becomes true only after the device write succeeds with a response. A failed cloud update
     * sets it back to false, so the task reports success only when both the write and the cloud
     * update succeed.
     */
    private var success = false
    private var throwable: Throwable? = null
    private val cloud =  KontaktCloudFactory.create()
    /**
     * The single secure config fetched for this device. Its secureRequest is written over BLE and
     * then updated with the device's response.
     */
    internal var cfg: Config? = null

    private val conListener = object : KontaktDeviceConnection.ConnectionListener {
        override fun onConnectionOpened() {
            Log.v(TAG, "writeConfig - onConnectionOpened - ${p.uid}")
        }

        override fun onConnected() {
            Log.v(TAG, "writeConfig - onConnected - ${p.uid}")
            // cfg is assigned before connect() is called in the fetch callback, so it is already
            // set when the connection opens.
            kontaktDeviceConnection?.applySecureConfig(cfg?.secureRequest, object : WriteListener {
                override fun onWriteSuccess(response: WriteListener.WriteResponse?) {
                    if (response == null) {
                        Log.w(TAG, "writeConfig - no response")
                        errorMsg = "Write succeeded, but with no response ${p.uid}"
                        return
                    }
                    Log.v(TAG, "onWriteSuccess")
                    success = true
                    // finished is not set here; the cloud callbacks in updateKontaktCloud set it,
                    // so the polling loop waits for the cloud round trip.
                    updateKontaktCloud(response)
                }

                override fun onWriteFailure(errorCause: ErrorCause?) {
                    Log.w(TAG, "onWriteFailure: $errorCause")
                    errorMsg = "Unable to write device ${p.uid}"
                    if (errorCause != null) {
                        // The cause's name, ordinal and declaring class are appended directly
                        // after the uid, with no separator.
                        errorMsg += "${errorCause.name} (${errorCause.ordinal})/[${errorCause.declaringJavaClass.canonicalName}]"
                    }
                    finished = true
                }
            })
        }

        override fun onDisconnected() {
            Log.v(TAG, "writeConfig - onDisconnected - ${p.uid}")
        }

        override fun onErrorOccured(errorCode: Int) {
            Log.w(TAG,"writeConfig - onErrorOccurred - ${p.uid} code: ${errorCode}")
            errorMsg = "Unable to connect to device ${p.uid} code: ${errorCode}."
            finished = true

        }
    }

    internal val kontaktDeviceConnection: KontaktDeviceConnection

    internal var errorMsg: String

    init {
        // p.device!! throws at construction if no device was supplied, before the task ever runs.
        kontaktDeviceConnection = KontaktDeviceConnectionFactory.create(p.context, p.device!!, conListener)
        errorMsg = "Unknown error"
    }

    override fun doInBackground(vararg params: Unit): Boolean? {
        Log.v(TAG, "updating device config - ${p.uid}")

        fetchKontaktSecureConfig(p.device!!)

        // wait up to 60 s for the connection and cloud callbacks to finish
        var timeout = 60000
        // The loop sleeps 100 ms per pass, so 60000 ms gives at most 600 passes. On timeout it
        // returns false with a TimeoutException, and later callbacks no longer affect the result.
        while (!finished) {
            Wait.sleep(100)
            timeout -= 100
            if (timeout <= 0) {
                errorMsg = "Timeout"
                throwable = TimeoutException("The operation has timed out")
                return false
            }
        }
        return success
    }

    override fun onPostExecute(result: Boolean) {
        // The connection is closed whether the task succeeded or failed.
        kontaktDeviceConnection.close()
        if (result) {
            Log.v(TAG, "beacon update successful (${p.runtime()})")
            p.callback.onSuccess()
        } else {
            Log.e(TAG, throwable, errorMsg)
            p.callback.onError(errorMsg, throwable)
        }
    }

    private fun fetchKontaktSecureConfig(device: RemoteBluetoothDevice) {
        val token = device.uniqueId
        Log.i(TAG, "fetchKontaktSecureConfig - $token")

        try
        {
            cloud.configs().secure().withIds(token).execute(object: CloudCallback<Configs>{
                override fun onSuccess(configs: Configs?, response: CloudHeaders?) {

                    // Exactly one config must come back. A null result, an empty list or several
                    // configs all take the else branch and end the task.
                    if(configs?.content?.size == 1) {
                        Log.i(TAG, "fetchKontaktSecureConfig - onSuccess - $token")
                        cfg =  configs.content[0]
                        // Connecting here begins the BLE stage; the connection listener picks up
                        // from this point.
                        kontaktDeviceConnection.connect()
                    } else {
                        errorMsg = "Unable to fetch a single secure config - $token"
                        finished = true
                    }
                }

                override fun onError(error: CloudError?) {
                    try
                    {
                        val data = LogData().add("errorMsg", error?.message)
                                .add("errId", error?.id)
                                .add("errStatus", error?.status)

                        if(error != null && error.details != null) {
                            for(detail in error.details) {
                                data.add("m_${detail.field}", detail.message)
                                data.add("e_${detail.field}", detail.error)
                            }
                        }
                        Log.w(TAG, "fetchKontaktSecureConfig", data)
                        // Falls back to "unknown error" when the cloud error or its message is
                        // null.
                        errorMsg = "Unable to fetch secure config - ${error?.message ?: "unknown error"}"

                    }
                    catch (e:Throwable)
                    {
                        // Catches failures while the error details are being logged, so that
                        // finished is still set below and the loop can end.
                        errorMsg = "Error during error handling"
                        throwable = e
                        Log.e(TAG, e, "fetchKontaktSecureConfig - $errorMsg")
                    }
                    finished = true
                }
            })
        }
        catch (e:Throwable)
        {
            // Covers an exception thrown synchronously while the request is being built or
            // executed. No callback will then arrive, so the flag is set here.
            Log.w(TAG, e, "fetchKontaktSecureConfig - $token")
            throwable = e
            finished = true
        }
    }

    internal fun updateKontaktCloud(writeResponse: WriteListener.WriteResponse) {
        // Without a config there is nothing to report, so the task ends. success may already be
        // true from the write.
        if (cfg == null) {
            Log.w(TAG, "updateKontaktCloud - no config")
            finished = true
            return
        }
        // Merges the device's write response data and timestamp into cfg before it is sent to the
        // cloud.
        cfg?.applySecureResponse(writeResponse.extra, writeResponse.unixTimestamp)

        // Creates a new cloud client here instead of using the cloud field.
        val cloud =  KontaktCloudFactory.create()
        val api = cloud.devices()
        api.applySecureConfigs(cfg!!).execute(object : CloudCallback<Configs> {

            override fun onSuccess(cmd: Configs?, headers: CloudHeaders) {
                Log.i(TAG, "updateKontaktCloud")
                finished = true
            }

            override fun onError(error: CloudError) {
                Log.e(TAG, "updateKontaktCloud: $error")
                errorMsg = "Unable to update cloud config ${p.uid}"
                success = false
                finished = true
            }
        })
    }

    companion object {
        const val TAG = "com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask"
    }
}
