/*
 * Watches the Google auth WebView and closes the dialog once a redirect carries a code or an
 * error. It captures the authorization code when a finished page URL has one, then exchanges that
 * code for an ID token with an asynchronous OkHttp POST. The id_token from a 200 response is
 * passed to LoginManager.login, and failures are only logged.
 */
package com.Renrivo.android.slitte.manager

import android.app.Dialog
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.slitte.manager.Google.GoogleData
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class GoogleAuthWebViewClient(private val runnable: GoogleAuthRunnable, private val authDialog: Dialog) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Dismisses on an invalid URL or on a redirect with a non-empty code or error parameter;
        // returning false still lets the WebView load the URL itself.
        if (!URLUtil.isValidUrl(request.url.toString())
            || !TextUtils.isEmpty(request.url.getQueryParameter("code"))
            || !TextUtils.isEmpty(request.url.getQueryParameter("error"))) {
            authDialog.dismiss()
        }
        return false
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (url.contains("code=")) {
            // Kept on the manager, and the check below reads this stored value, so any later
            // finished page also sends a token request while it stays set.
            runnable.manager.oAuth2Code = Uri.parse(url).getQueryParameter("code")
        } else if (url.contains("error=")) {
            Log.w(LoginManager.TAG, "Google OAuth2 login failed", LogData().add("url", url))
        }
        if (TextUtils.isEmpty(runnable.manager.oAuth2Code)) return
        val okHttpClient = OkHttpClient()
        val tokenRequest = Request.Builder()
            .url(GoogleData.getTokenUrl(runnable.manager.oAuth2Code!!))
            .head()
            .post(RequestBody.create(null, byteArrayOf()))
            .build()
        // enqueue runs these callbacks on an OkHttp background thread, so login is called off the
        // main thread.
        okHttpClient.newCall(tokenRequest).enqueue(object: Callback {
            override fun onFailure(call: Call, ex: IOException) {
                Log.w(LoginManager.TAG, ex, "Failed to get token for Google OAuth2 login")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Non-200 responses and missing bodies are ignored without logging; a missing
                    // id_token makes getString throw, which is caught below.
                    if (response.code == 200 && response.body != null) {
                        val responseString = response.body!!.string()
                        val jsonObject = JSONObject(responseString)
                        val webToken = jsonObject.getString("id_token")
                        runnable.manager.login(webToken)
                    }
                }
                catch (e : Exception) {
                    e.printStackTrace()
                    Log.e(LoginManager.TAG, e, "Error during Google OAuth2 login")
                }
            }
        })
    }
}
