/*
 * Handles the result of an OkHttp check against one smart-client server and steps through the
 * entries of manager.serversResponse, using manager.serverIndex as the cursor, until one of them
 * answers. A successful response marks the manager ACTIVE, makes it the default server and
 * connects the badges socket. Other outcomes advance serverIndex and either call
 * checkSmartClientServer again at once or post a retry on the main looper. Once the list is used
 * up, a failure runnable is scheduled. All state lives in the LoginManager's mutable fields
 * (serverIndex, isSmartClientActive, logData), which this callback changes in place.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData

import java.io.IOException

import javax.net.ssl.SSLHandshakeException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Holds no state of its own; every decision reads and writes fields of manager.
 */
class SmartClientServerCallback(val manager: LoginManager) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (e is SSLHandshakeException) {
            // User has self signed certificate
            try {
                Log.i("checkSmartClientServer", e, "SSLHandshakeException self-signed certificate", manager.logData)
                // The entry's davidSiteId becomes the default server before the endpoint is
                // checked. If the JSON entry lacks a key, or serversResponse is null, control
                // jumps to the catch below.
                val davidSiteId = manager.serversResponse!!.getJSONObject(manager.serverIndex).getString("davidSiteId")
                SlitteApp.setDefaultServer(davidSiteId)
                val endpoint = manager.serversResponse!!.getJSONObject(manager.serverIndex).getString("endpoint")

                // Only servers with status 3 are checked against the known endpoints
                if (manager.serversResponse!!.getJSONObject(manager.serverIndex).getInt("serverStatus") == 3) {
                    // Linear, case-insensitive scan over the values of serversMap; keys are
                    // ignored. For example, an endpoint "Host-A" matches a stored value "host-a".
                    var valueFound = false
                    val it = LoginManager.serversMap.entries.iterator()
                    while (it.hasNext()) {
                        val (_, value) = it.next()
                        if (value.equals(endpoint, ignoreCase = true)) {
                            valueFound = true
                            break
                        }
                    }

                    // Certificate belongs to a known endpoint
                    if (valueFound) {
                        Log.i("checkSmartClientServer", "self-signed certificate is from same server", manager.logData)
                        // A handshake failure on a known endpoint still counts as an active smart
                        // client.
                        manager.isSmartClientActive = LoginManager.SmartClientStatus.ACTIVE
                    } else {
                        // Self signed certificate is from other server, trying with next server...
                        Log.i("checkSmartClientServer", e, "self-signed certificate is from other server, trying with next server...", manager.logData)
                        // With three servers and serverIndex 1, 1 + 1 < 3, so the index becomes 2
                        // and the check runs again. At index 2, 3 < 3 is false, so the status is
                        // set and no delayed recheck is posted on this path.
                        if (manager.serverIndex + 1 < manager.serversResponse!!.length()) {
                            manager.serverIndex++
                            manager.checkSmartClientServer()
                        } else {
                            Log.i("checkSmartClientServer", e, "self-signed certificate is from other server, no more servers", manager.logData)
                            manager.isSmartClientActive = LoginManager.SmartClientStatus.SERVER_NOT_REACHABLE
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any exception from the handshake handling leaves isSmartClientActive unchanged;
                // only the original handshake exception is printed.
                try {
                    e.printStackTrace()
                } catch (exc: Exception) {
                    e.printStackTrace()
                }
            }
            // Logged for every handshake failure, whichever branch ran above.
            Log.w("checkSmartClientServer", e, "SSLHandshakeException", manager.logData)
        } else {
            // Server is not reachable, try the next server
            if (manager.logData == null) {
                // logData is created lazily. Person id and access token are added only when they
                // are non-empty.
                manager.logData = LogstashData()
                if (!TextUtils.isEmpty(manager.personID)) {
                    manager.logData!!.setPersonId(manager.personID!!)
                }
                if (!TextUtils.isEmpty(manager.webToken)) {
                    manager.logData!!.add("Access-Token", manager.webToken)
                }
            }
            // This has its own try so that a missing davidSiteId does not stop the failover that
            // follows.
            try { 
                manager.logData!!.add("Server-Id", manager.serversResponse!!.getJSONObject(manager.serverIndex).getString("davidSiteId"))
            } catch (inner: Exception) {
                Log.w("checkSmartClientServer", inner, "request failed SERVER_NOT_REACHABLE", manager.logData)
            }
            Log.w("checkSmartClientServer", e, "request failed SERVER_NOT_REACHABLE", manager.logData)
            if (manager.serverIndex + 1 < manager.serversResponse!!.length()) {
                manager.serverIndex++
                manager.checkSmartClientServer()
            } else {
                manager.isSmartClientActive = LoginManager.SmartClientStatus.SERVER_NOT_REACHABLE
                // Check the servers again after a few seconds
                val postDelayHandler = Handler(Looper.getMainLooper())
                // Posted on the main thread 5000 ms after the last server fails, and given this
                // callback.
                postDelayHandler.postDelayed(SmartClientFailureRunnable(this), 5000)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                if (response.body == null) return
                // The body content is not used; closing it releases the connection.
                response.body!!.close()

                // Server ist erreichbar
                manager.isSmartClientActive = LoginManager.SmartClientStatus.ACTIVE
                // Uses manager.serverId rather than the davidSiteId of the current list entry.
                SlitteApp.setDefaultServer(manager.serverId)
                SlitteActivity.getInstance()?.connectBadgesSocket()
                return
            } else {

                // Server ist nicht erreichbar, suche einen anderen Server
                manager.mOkHttpClient?.connectionPool?.evictAll()
                manager.mOkHttpClient?.cache?.close()
                manager.isSmartClientActive = LoginManager.SmartClientStatus.INACTIVE
                try {
                    if (manager.logData == null) manager.logData = LogstashData()
                    manager.logData!!.add("Server-Id", manager.serversResponse!!.getJSONObject(manager.serverIndex).getString("davidSiteId"))
                        .add("code", response.code)
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
                // Unlike onFailure, the index is advanced here and the next server is tried 1000
                // ms later through SmartClientRetryRunnable.
                if (manager.serversResponse!!.length() > manager.serverIndex + 1) {
                    manager.serverIndex++
                    val postDelayHandler = Handler(Looper.getMainLooper())
                    postDelayHandler.postDelayed(SmartClientRetryRunnable(this), 1000)
                } else {
                    // Check the servers again after a few seconds
                    val postDelayHandler = Handler(Looper.getMainLooper())
                    postDelayHandler.postDelayed(SmartClientFailureRunnable(this), 5000)
                }
            }
        }
        catch (e: Exception) {
            // Any exception thrown while handling the response resets the status to NOT_SET.
            manager.isSmartClientActive = LoginManager.SmartClientStatus.NOT_SET
            Log.w("checkSmartClientServer", e, "response is not successful, server is INACTIVE", manager.logData)
        }
        // Reached on every path that does not return early, including the non-success branch and
        // the catch.
        Log.w("checkSmartClientServer", "response is not successful, server is INACTIVE", manager.logData)
    }
}
