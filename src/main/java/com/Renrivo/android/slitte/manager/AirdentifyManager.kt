/*
 * Talks to an account service over HTTP from background AsyncTasks: one task GETs the logged-in
 * person's status and parses it into an AirdentifyStatusResponse, the other PATCHes a JSON body
 * that carries a range. Both tasks read the person id and web token from LoginManager. Both reject
 * ids that are not three digits, a hyphen and five digits. Both build the URL from the same string
 * resource plus a PersonId query parameter. Results arrive in onPostExecute on the main thread:
 * the status callback fires only with a parsed result, while the range callback always receives
 * true or false.
 */
package com.Renrivo.android.slitte.manager

import android.os.AsyncTask
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.AirdentifyStatusResponse
import com.androidnetworking.gsonparserfactory.GsonParserFactory
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import org.json.JSONObject

object AirdentifyManager {

    private val TAG = AirdentifyManager::class.java.name

    /**
     * Requests the current status of airdentify. Therefore a web token is needed so a user needs to be logged in.
     * The callback is only invoked when a status could be loaded.
     *
     * @param callback A callback object of type AirdentifyStatusResponse.
     */
    fun requestAirdentifyStatus(callback: Callback<AirdentifyStatusResponse>) {
        // Runs on the shared thread pool, so status requests can run in parallel instead of
        // queueing behind other AsyncTasks.
        RequestAirdentifyStatusTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    fun setAirdentifyRange(range: Int, callback: Callback<Boolean>) {
        // execute() uses AsyncTask's default serial executor, so range updates run one after
        // another in call order; the callback gets true only after a 200 reply.
        UpdateAirdentifyRangeTask(callback).execute(range)
    }

    /**
     * The String varargs are never read; every failure path returns null, which onPostExecute then
     * drops.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private class RequestAirdentifyStatusTask(private val mCallback: Callback<AirdentifyStatusResponse>?)
        : AsyncTask<String, Void, AirdentifyStatusResponse>() {

        //region initialisation helper

        @Throws(IOException::class)
        private fun getUrlConnection(url: URL): HttpURLConnection {
            val httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.doInput = true
            httpURLConnection.requestMethod = "GET"
            // Both !! throw when nobody is logged in or no token is held; doInBackground catches
            // Exception around this call and returns null.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + LoginManager.getInstance()!!.webToken!!)
            httpURLConnection.setRequestProperty("User-Agent", SlitteApp.userAgent)
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache")
            httpURLConnection.setRequestProperty("Content-Type", "application/json")
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive")
            // 120000 ms gives two minutes to connect and two minutes for each read.
            httpURLConnection.connectTimeout = 120000
            httpURLConnection.readTimeout = 120000

            return httpURLConnection
        }

        /**
         * Returns the whole body as one string, or null on an IOException; line breaks are
         * dropped, so a body with lines "ab" and "cd" yields "abcd".
         */
        private fun readResponseAsString(urlConnection: HttpURLConnection): String? {
            var inputStream: InputStream? = null
            var bufferedReader: BufferedReader? = null

            try {
                inputStream = urlConnection.inputStream

                val contentEncoding = urlConnection.getHeaderField("Content-Encoding")
                // Only a declared gzip encoding wraps the stream; a missing header or any other
                // value reads the raw bytes.
                if (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) {
                    inputStream = GZIPInputStream(inputStream)
                }

                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                return stringBuilder.toString()
            } catch (ex: IOException) {
                Log.w(TAG, ex, "Failed to read response")
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    bufferedReader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        //endregion

        override fun doInBackground(vararg voids: String): AirdentifyStatusResponse? {
            // A null or empty person id ends the task quietly with null and nothing is logged.
            val personId = LoginManager.getInstance()!!.personID ?: return null
            if (personId.isEmpty()) {
                return null
            }
            // Accepts exactly "ddd-ddddd", e.g. "123-45678"; "12-345678" is logged and rejected.
            if (!Regex("^\\d{3}-\\d{5}$").matches(personId)) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return null
            }

            // The id is appended as is; the pattern check above limits it to digits and one
            // hyphen.
            val urlString = SlitteApp.getAppContext()!!.getString(R.string.accountservice_url_release) + "?PersonId=" + personId
            try {
                val urlConnection = getUrlConnection(URL(urlString))
                urlConnection.connect()

                // Any code other than 200, including other 2xx codes, gives null.
                if (urlConnection.responseCode != 200) {
                    return null
                }

                val responseString = readResponseAsString(urlConnection)
                // A null or empty body falls through to the final return null.
                if (!responseString.isNullOrEmpty()) {
                    try {
                        // Any Throwable from JSONObject or from the response constructor is
                        // printed and turned into null.
                        return AirdentifyStatusResponse(JSONObject(responseString))
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                        return null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: AirdentifyStatusResponse?) {
            // A null result means the callback is never called, so callers get no failure signal.
            result ?: return

            mCallback?.callback(result)
        }
    }

    /**
     * Background PATCH that takes a single Int range and returns true only when the server answers
     * 200.
     */
    private class UpdateAirdentifyRangeTask(private val mCallback: Callback<Boolean>?) : AsyncTask<Int, Void, Boolean>() {

        //region initialisation helpers

        @Throws(IOException::class)
        private fun getUrlConnection(url: URL): HttpURLConnection {
            val httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.doInput = true
            httpURLConnection.doOutput = true
            httpURLConnection.requestMethod = "PATCH"
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + LoginManager.getInstance()!!.webToken!!)
            httpURLConnection.setRequestProperty("User-Agent", SlitteApp.userAgent)
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache")
            httpURLConnection.setRequestProperty("Content-Type", "application/json")
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive")
            httpURLConnection.connectTimeout = 120000
            httpURLConnection.readTimeout = 120000

            return httpURLConnection
        }

        /**
         * A String is written as is; any other object is serialised with GsonParserFactory; null
         * data writes nothing. Obtaining outputStream opens the connection, so the later connect()
         * has no further effect.
         */
        private fun writeDataToUrlConnection(connection: HttpURLConnection?, data: Any?) {
            data ?: return

            var stream: OutputStream? = null
            try {
                stream = connection!!.outputStream
                val dataStr: String? = if (data is String) data.toString() else GsonParserFactory().getString(data)
                // On Android the default charset is UTF-8.
                val dataBytes = dataStr?.toByteArray(Charset.defaultCharset())
                if (dataBytes != null) {
                    stream!!.write(dataBytes)
                }
            } catch (e: IOException) {
                // write failures are ignored; the response code reports the outcome
            } finally {
                // Failures from flush or close are swallowed, so a broken write surfaces only
                // through the response code.
                try {
                    stream?.flush()
                    stream?.close()
                } catch (e: IOException) {
                }

            }
        }

        //endregion

        override fun doInBackground(vararg airdentifyRanges: Int?): Boolean? {
            // execute(range) passes one element; these checks cover direct calls with none,
            // several or a null value.
            if (airdentifyRanges.size != 1 || airdentifyRanges[0] == null) {
                return false
            }

            val airdentifyRange = airdentifyRanges[0]
            var connection: HttpURLConnection? = null

            // This is the same person id gate as the status task, but failures here give false.
            val personId = LoginManager.getInstance()!!.personID ?: return false
            if (personId.isEmpty()) {
                return false
            }
            if (!Regex("^\\d{3}-\\d{5}$").matches(personId)) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return false
            }

            val urlString = SlitteApp.getAppContext()!!.getString(R.string.accountservice_url_release) + "?PersonId=" + personId

            // Built before the request so every failure log below carries the person id and the
            // range.
            val logData = LogData()
                    .add("personId", personId)
                    .add("range", airdentifyRange)

            try {
                connection = getUrlConnection(URL(urlString))
                // The body is assembled by hand, e.g. range 50 gives { "range": 50 }; being a
                // String, it bypasses Gson.
                writeDataToUrlConnection(connection, "{ \"range\": $airdentifyRange }")
                connection.connect()

                // Reading responseCode sends the request and waits for the reply; any code other
                // than 200 is logged together with that code.
                val responseCode = connection.responseCode
                if (responseCode != 200) {
                    logData.add("statusCode", responseCode)
                    Log.w(TAG, "Airdentify PATCH returned with a non-success status code", logData)
                    return false
                }
            } catch (ex: IOException) {
                Log.e(TAG, ex, "Failed to set airdentify-range", logData)
                return false
            } catch (ex: Exception) {
                Log.e(TAG, ex, "Failed to set airdentify-range", logData)
                return false
            } finally {
                // Runs on every exit once a connection object exists, including the non-200
                // return.
                connection?.disconnect()
            }

            return true
        }

        override fun onPostExecute(result: Boolean) {
            // Always forwards the result, false included.
            mCallback?.callback(result)
        }
    }
}
