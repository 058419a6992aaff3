/*
 * Downloads a URL to a local file on a background thread and reports progress and outcome through
 * optional callbacks. params[0] is the source URL, and params[1] is both parsed as a Uri whose
 * path names the file and opened directly for writing. Before work starts, a partial wake lock is
 * taken for up to ten minutes; onPostExecute releases it. The background step returns null on
 * success or an error message string, and that value goes to onPostDownload. An intercept callback
 * can end the task before any file is touched when the server reports a positive length.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.PowerManager
import com.Renrivo.android.chayns.calls.data.Callback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(val context: Context) : AsyncTask<String, Int, String>() {

    private var mWakeLock: PowerManager.WakeLock? = null

    override fun doInBackground(vararg params: String?): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null

        // Shared cleanup for every exit from the try block, invoked from finally.
        fun closeAll(output: OutputStream?, input: InputStream?, connection: HttpURLConnection?) {
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }

            connection?.disconnect()
        }

        try {
            val url = URL(params[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.responseCode +
                        " " + connection.responseMessage

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection.contentLength

            // If the intercept callback returns true for a positive length, the task returns null
            // as on success; a length of -1 or an absent callback lets the download continue.
            fileLength
                .takeIf { it > 0 && onInterceptDownload?.invoke(it) == true }
                ?.let {
                    return null
                }

            var destinationUri = Uri.parse(params[1])
            // Throws if the parsed Uri has no path; the catch below turns that into the returned
            // message.
            var file = File(destinationUri.path!!)

            // download the file
            input = connection.inputStream

            if (file.exists()) {
            } else {
                file.createNewFile()

            }

            output = FileOutputStream(params[1])

            val data = ByteArray(4096)
            var total: Long = 0
            var count = input.read(data)

            while (count != -1) {

                if (isCancelled) {
                    input.close()
                    return null
                }

                total += count
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    // Percentage of bytes read so far, e.g. 2048 of 8192 bytes gives 25; with an
                    // unknown length no progress is published.
                    publishProgress((total * 100 / fileLength).toInt())

                output.write(data, 0, count)
                count = input.read(data)
            }
        } catch (e: Exception) {
            // Any failure, including a malformed URL, becomes the exception text as the result
            // instead of propagating.
            return e.toString()
        } finally {
            closeAll(output, input, connection)
        }
        return null
    }

    var onPreDownload: Callback<Nothing?>? = null
    var onInterceptDownload: ((Int) -> Boolean)? = null
    var onUpdateDownload: Callback<Int>? = null
    var onPostDownload: Callback<String?>? = null

    override fun onPreExecute() {
        super.onPreExecute()
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        val pm: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                javaClass.name)
        // The timeout is 600000 ms, so the lock lapses by itself if the task runs longer.
        mWakeLock?.acquire(10*60*1000L /*10 minutes*/)

        onPreDownload?.callback(null)
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        // if we get here, length is known
        onUpdateDownload?.callback(progress[0]?:0)
    }

    override fun onPostExecute(result: String?) {
        mWakeLock?.release()
        onPostDownload?.callback(result)
    }
}
