package com.Renrivo.android.slitte.ar

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads the photos and videos taken in the AR scene to the app's upload server, one after the
 * other, reporting the uploaded bytes; answers with the urls of the uploaded files and the files
 * that failed.
 */
object MediaUploadHelper {

    private val client = OkHttpClient()

    fun uploadMedia(files: List<File>, onProgress: (Long, Long) -> Unit, onResult: (List<String>, List<File>) -> Unit) {
        // Uploads run on a new thread, so both callbacks arrive off the main thread and callers
        // must post UI work themselves.
        Thread {
            // The total is measured once, before any upload.
            val total = files.sumOf { it.length() }
            var uploaded = 0L
            val urls = arrayListOf<String>()
            val remaining = arrayListOf<File>()
            files.forEach { file ->
                val url = try { upload(file) } catch (e: Exception) { null }
                if (url != null) urls.add(url) else remaining.add(file)
                // Failed files count as done too, so progress reaches the total once every file
                // has been tried.
                uploaded += file.length()
                onProgress(uploaded, total)
            }
            onResult(urls, remaining)
        }.start()
    }

    private fun upload(file: File): String? {
        // Without an app context nothing can be sent, and the file counts as failed.
        val context = SlitteApp.appContext ?: return null
        val apiUrl = if (Preferences.getPreference(context, "PREF_DEBUG_TEST_SERVICE", false)) "http://upload.example/qa/webshadow/Misc/" else "https://upload.example/webshadow/Misc/"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody((if (file.name.endsWith("mp4")) "video/mp4" else "image/jpeg").toMediaTypeOrNull()))
            .addFormDataPart("locationid", context.resources.getInteger(R.integer.locationid).toString())
            .build()
        client.newCall(Request.Builder().url(apiUrl + "uploadimage").post(body).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val text = response.body?.string()?.trim().orEmpty()
            if (text.isEmpty()) return null
            val json = runCatching { JsonParser.parseString(text) }.getOrNull()
            // A JSON object with "url" gives that field; any other non-empty reply, JSON or not,
            // is taken whole as the url.
            return if (json != null && json.isJsonObject && json.asJsonObject.has("url")) json.asJsonObject.get("url").asString else text
        }
    }

    /**
     * E.g. 5,242,880 bytes is 5.0 MB.
     */
    fun convertToMB(bytes: Long): Double = bytes / (1024.0 * 1024.0)

    fun getSizeInMegaBytes(files: List<File>): Double = convertToMB(files.sumOf { it.length() })
}
