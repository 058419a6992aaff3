/*
 * Turns link strings into what the app should open or load. isChaynsSite asks a domain-info
 * endpoint whether a URL belongs to a known site and, if so, hands back a selectLocation link
 * under the app protocol, built from the returned siteId, the optional tappId and the original
 * query. replaceURLParams fills ##name## wildcards with values from the device, login, settings
 * and preferences. Both sit in the companion object, so they are called without an instance and
 * share only TAG and the constants. isChaynsSite reports through the IValueCallback and falls back
 * to the unchanged URL when the app check, the request, the status, the body or the siteId fails.
 */
package com.Renrivo.android.helpers

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

public class SlitteURLHelper {

    companion object {
        /**
         * Log tag for both methods: the fully qualified class name.
         */
        val TAG = SlitteURLHelper::class.java.name

        /**
         * Public so other code can recognise or build links in this scheme; here it is joined with
         * the selectLocation path.
         */
        const val chaynsAppProtocolScheme = "chayns-6002108989://"
        private const val chaynsAppProtocolSelectLocation = "selectLocation"
        /**
         * The checked URL is appended to this prefix after Uri.encode, so its own query characters
         * stay inside the domain parameter.
         */
        private const val chaynsCheckDomainUrl =
            "https://domaininfo.example/v0.5/domaininfo?select=siteid&domain="

        fun isChaynsSite(urlToCheck: String, callback: IValueCallback<String>) {
            // Outside that app no request is made, and the callback runs at once on the caller's
            // thread. Otherwise it runs later on OkHttp's callback thread, so callers must not
            // assume either thread.
            if (!SlitteApp.isChaynsApp()) {
                callback.callback(urlToCheck)
                return
            }
            val chaynsUrl = chaynsCheckDomainUrl + Uri.encode(urlToCheck)
            // A new client is built per call. The 1 s connect and 2 s read timeouts make a slow
            // lookup end in onFailure, which returns the original URL.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build()

            val okHttpRequest = Request.Builder()
                .url(chaynsUrl)
                .header("Accept", "application/json")
                .get()
                .build()

            val okHttpCall = okHttpClient.newCall(okHttpRequest)
            // enqueue returns immediately, so isChaynsSite itself returns before any result
            // exists.
            okHttpCall.enqueue(object : Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    callback.callback(urlToCheck)
                    Log.w(TAG, ex, "getChaynsUrl - onFailure")
                }

                override fun onResponse(call: Call, response: Response) {
                    // string() reads the whole body; it is null when the response has no body.
                    val body = response.body?.string()
                    val logData = LogData()
                        .add("responseCode", response.code)
                        .add("body", body)
                    // Any status of 300 or above counts as "not a known site", as does a missing
                    // body, and the URL is passed back unchanged.
                    if (response.code >= 300 || body == null) {
                        callback.callback(urlToCheck)
                        return
                    }
                    var siteId: String = ""
                    var tappId: Int? = null
                    // If siteId is missing, it stays "" and the check below rejects it. If tappId
                    // is missing or not an int, getInt throws after siteId is already set, so the
                    // link is still built, just without tappId.
                    try {
                        val json = JSONObject(body)
                        siteId = json.getString("siteId")
                        tappId = json.getInt("tappId")
                    }
                    catch (ignored: Exception) {}

                    if (TextUtils.isEmpty(siteId)) {
                        Log.e(TAG, "getChaynsUrl - wrong siteID", logData)
                        callback.callback(urlToCheck)
                        return
                    }
                    try {
                        var newUrl = chaynsAppProtocolScheme + chaynsAppProtocolSelectLocation + "?siteId=%s".format(siteId)
                        if (tappId != null)
                            newUrl += "&tappId=%d".format(tappId)
                        // Takes the text after the last '?', or "" when there is none, so URLs
                        // without a query add nothing.
                        val urlAfterQuery = urlToCheck.substringAfterLast("?", "")
                        if (!TextUtils.isEmpty(urlAfterQuery))
                            newUrl += "&$urlAfterQuery"
                        callback.callback(newUrl)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Log.e(TAG, "Failed to create url", logData)
                        callback.callback(urlToCheck)
                    }
                }
            })
        }

        /**
         * Replaces in a given string the wildcards such as
         * `##udid##`, `##appname##`, `##facebookname##`,
         * `##fbtoken##`, `##fbPageId##`, `##os##`,
         * `##displaysize##`, `##tid##`,
         * `##facebookid##`, `##colorscheme##`,
         * `##facebookconnect##`, `##norefresh##`,
         * `##personid##`, `##version##`,
         * `##tobituserid##` and `##adminmode##`
         * with the correct values from the [DeviceIdentifier],
         * [StaticMethods], [LoginManager], [SettingsManager]
         * and [Preferences]. Remaining wildcards are removed.
         *
         * @param _strUrl The string in which the values are replaced.
         * @return _strUrl with the values from [DeviceIdentifier],
         * [StaticMethods], [LoginManager], [SettingsManager]
         * and [Preferences], or null if _strUrl is null.
         */
        fun replaceURLParams(_strUrl: String?): String? {
            // A null input returns null before anything is logged.
            var strUrl = _strUrl ?: return null

            Log.v(TAG, "replaceURLParams", LogData().add("old urls", strUrl))

            // proflag:
            strUrl = strUrl.replace("(?i)##proflag##".toRegex(), "0")

            // get UDID:
            var udid: String? = ""
            // The identifier stays "" when there is no app context or the lookup yields null, so
            // the replacements below never receive null.
            if (SlitteApp.appContext != null) {
                udid = DeviceIdentifier.getDeviceIdentifier(SlitteApp.appContext)
            }
            if (udid == null) {
                udid = ""
            }

            // udid
            strUrl = strUrl.replace("(?i)##udid##".toRegex(), udid)

            // tid
            strUrl = strUrl.replace("(?i)##tid##".toRegex(), udid)

            // version
            strUrl = strUrl.replace("(?i)##version##".toRegex(),
                    StaticMethods.getVersionCode(SlitteApp.appContext).toString())

            // app name (url encode):
            try {
                // If encoding fails, ##appname## is left in place and is later removed by the
                // catch-all at the end.
                val strAppName =
                        URLEncoder.encode(SlitteApp.appContext!!.getString(R.string.location_name),
                                "UTF-8")
                strUrl = strUrl.replace("(?i)##appname##".toRegex(), strAppName)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // OS version (SDK level):
            strUrl = strUrl.replace("(?i)##iosversion##".toRegex(), Build.VERSION.SDK_INT.toString())

            // Site ID:
            val strSiteid = SlitteApp.appContext!!.getString(R.string.site_id1) + "-" +
                    SlitteApp.appContext!!.getString(R.string.site_id2)
            strUrl = strUrl.replace("(?i)##siteid##".toRegex(), strSiteid)

            // Location ID:
            strUrl = strUrl.replace("(?i)##locationId##".toRegex(),
                    SlitteApp.appContext!!.resources.getInteger(R.integer.locationid).toString())

            // Full Name
            var strFacebookName = LoginManager.getInstance().getFirstName()
            if (strFacebookName == null) {
                strFacebookName = ""
            }
            var strFacebookLastName = LoginManager.getInstance().getLastName()
            if (strFacebookLastName == null) {
                strFacebookLastName = ""
            }
            strUrl = strUrl.replace("(?i)##facebookname##".toRegex(), strFacebookName)
            // The full name is "first last", so a first name "Ann" with an empty last name gives
            // "Ann " with a trailing space. Only when both are empty does the wildcard become "".
            strUrl =
                    if (TextUtils.isEmpty(strFacebookName) && TextUtils.isEmpty(strFacebookLastName)) {
                        strUrl.replace("(?i)##FacebookUsername##".toRegex(), "")
                    } else {
                        strUrl.replace("(?i)##FacebookUsername##".toRegex(),
                                "$strFacebookName $strFacebookLastName")
                    }

            // Facebook ID
            var strFacebookID = LoginManager.getInstance().fbid
            if (strFacebookID == null) {
                strFacebookID = ""
            }

            // Facebook token
            var strFacebookToken = LoginManager.getInstance().getFBAccessToken()
            if (strFacebookToken == null) {
                strFacebookToken = ""
            }
            strUrl = strUrl.replace("(?i)##fbtoken##".toRegex(), strFacebookToken)

            // Facebook page ID
            if (SettingsManager.getINSTANCE(SlitteApp.appContext).facebookID != null) {
                strUrl = strUrl.replace("(?i)##fbPageId##".toRegex(),
                        SettingsManager.getINSTANCE(SlitteApp.appContext).facebookID)
            } else {
                strUrl = strUrl.replace("(?i)##fbPageId##".toRegex(), "")
            }

            // Operating System
            strUrl = strUrl.replace("(?i)##os##".toRegex(), "Android")

            // Color Scheme ID
            strUrl = strUrl.replace("(?i)##colorscheme##".toRegex(),
                    Integer.toString(SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor())))

            // Person ID
            val strPersonID = Preferences.getPreference(SlitteApp.appContext,
                    "PREF_ACCOUNT_PRIVATE_PERSONID", "")
            strUrl = strUrl.replace("(?i)##personid##".toRegex(), strPersonID)

            // Facebook ID (2)
            strUrl = strUrl.replace("(?i)##facebookid##".toRegex(), strFacebookID)

            // Facebook Connect Mode
            strUrl = strUrl.replace("(?i)##facebookconnect##".toRegex(), "")

            // No Refresh
            strUrl = strUrl.replace("(?i)##norefresh##".toRegex(), "")

            // Display Size
            val strDisplaySize = StaticMethods.getDisplaySize(SlitteApp.appContext).toString()
            strUrl = strUrl.replace("(?i)##displaysize##".toRegex(),
                    strDisplaySize)

            // Wait Cursor
            strUrl = strUrl.replace("(?i)##waitcursor=\\d*##".toRegex(),
                    "")

            // CaptionButton
            strUrl = strUrl.replace("(?i)##captionbutton=.*?##".toRegex(),
                    "")

            // NFC
            strUrl = strUrl.replace("(?i)##usenfc##".toRegex(), "")

            // facebook-tobitcardlink
            strUrl = strUrl.replace("(?i)##facebook-tobitcardlink##".toRegex(), "")

            // PRO
            strUrl = strUrl.replace("(?i)##pro##".toRegex(), "0")

            // Coordinates of user
            val strLongitude =
                Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LONG",
                    "-1.0")
            // With no stored location, both coordinates become "-1.0".
            strUrl = strUrl.replace("(?i)##longitude##".toRegex(),
                    strLongitude)
            val strLatitude =
                Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LAT",
                    "-1.0")
            strUrl = strUrl.replace("(?i)##latitude##".toRegex(),
                    strLatitude)

            // TobitPersonID
            strUrl = strUrl.replace("(?i)##tobituserid##".toRegex(),
                    "" + LoginManager.getInstance().tobitUserID)

            // AdminMode
            strUrl = strUrl.replace("(?i)##adminmode##".toRegex(),
                    if (SlitteApp.isInUACGroup(1,
                            true)) "1" else "0")

            // Color
            strUrl = strUrl.replace("(?i)##color##".toRegex(),
                    "%06X".format(0xFFFFFF and SlitteApp.getDefaultColorSchemeColor()))

            // Mode
            if (SlitteApp.isChaynsApp()) {
                val slitteActivity = SlitteActivity.instance
                if (slitteActivity != null && slitteActivity.locationColorMode == ColorManager.MODE.DARK) {
                    strUrl = strUrl.replace("(?i)##colorMode##".toRegex(),
                            "1")
                } else if (!SlitteApp.isDarkModeOn(slitteActivity)) {
                    strUrl = strUrl.replace("(?i)##colorMode##".toRegex(),
                            "0")
                } else {
                    strUrl = strUrl.replace("(?i)##colorMode##".toRegex(),
                            "1")
                }
            }

            // Lang
            var strLanguage = Locale.getDefault().language

            // null workaround
            if (strLanguage == null) {
                strLanguage = ""
            }

            // replace
            strUrl =
                    strUrl.replace("(?i)##lang##".toRegex(), strLanguage)

            // FontID
            strUrl = strUrl.replace("(?i)##fontid##".toRegex(),
                    "" + SettingsManager.getINSTANCE(SlitteApp.appContext).font)

            // david siteid
            strUrl = strUrl.replace("(?i)##davidSiteId##".toRegex(),
                    SlitteApp.defaultServer ?: "")

            // Delete unused ones
            strUrl = strUrl.replace("##(.*?)##".toRegex(), "")
            // keep the access token out of the log
            val strLogUrl = if (strFacebookToken.isNotEmpty()) strUrl.replace(strFacebookToken, "***") else strUrl
            Log.v(TAG, "replaceURLParams", LogData().add("new url", strLogUrl))
            return strUrl
        }
    }
}
