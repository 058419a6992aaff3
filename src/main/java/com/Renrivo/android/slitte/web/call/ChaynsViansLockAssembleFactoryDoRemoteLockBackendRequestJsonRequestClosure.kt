/*
 * Volley JSON object request that passes its method, URL, body and listeners to JsonObjectRequest
 * and adds a bearer token to each request. The factory, method, endpoint, body and future given to
 * the constructor are stored in private fields.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture

import java.util.HashMap

import org.json.JSONObject

class ChaynsViansLockAssembleFactoryDoRemoteLockBackendRequestJsonRequestClosure(private val factory: ChaynsViansLockAssembleFactory,
                      private val method: Int,
                      private val endpoint: String,
                      private val jsonBody: JSONObject?,
                      private val future: RequestFuture<*>,
                      requesetMethod: Int,
                      url: String?,
                      jsonRequest: JSONObject?,
                      listener: Response.Listener<JSONObject?>?,
                      errorListener: Response.ErrorListener?) : JsonObjectRequest(requesetMethod, url, jsonRequest, listener, errorListener) {

    /**
     * A new map is built on each call, so Authorization is the only header sent and the token is
     * read when Volley asks for the headers. A null LoginManager instance throws
     * NullPointerException here.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        val loginManager = LoginManager.getInstance()!!
        headers["Authorization"] = "Bearer " + loginManager.webToken
        return headers
    }
}
