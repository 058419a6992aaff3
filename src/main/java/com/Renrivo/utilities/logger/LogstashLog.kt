/*
 * Turns log bundles into one-line JSON records, queues them in memory, and posts them in batches
 * to the configured server URI, optionally gzipped and optionally copied to files. Each log call
 * runs a LogTask, which builds the JSON off the caller's thread and appends the bytes to logQueue
 * through addLog. It asks for an early send when the byte or record limit is passed. A single
 * scheduler runs SendTaskRunnable every 10 seconds and on flush, draining the queue into a
 * newline-separated body that a SendTask posts over HTTP. The fields logBufferSize,
 * logsInProgress, flush and lastSend are shared across these threads, and the counters are guarded
 * by the instance lock.
 */
package com.renrivo.utilities.logger

import android.os.AsyncTask
import android.os.Build
import com.renrivo.utilities.helper.extensions.isNotEmpty
import com.renrivo.utilities.helper.extensions.toUUIDSafe
import com.renrivo.utilities.logger.Log.LogInstance
import com.renrivo.utilities.logger.Log.LogInstance.LogBundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.zip.GZIPOutputStream

/**
 * Construction starts the send schedule at once, and close is what stops it.
 */
class LogstashLog (internal val settings: LogstashSettings) : LogInstance() {
    companion object {
        // public keys:
        const val KEY_USER_ID_INT = "user_id"
        const val KEY_EVENT_ID_INT = "event_id"
        const val KEY_LOCATION_ID_INT = "location_id"
        const val KEY_PERSON_ID_STRING = "person_id"
        const val KEY_IDENTIFIER_STRING = "identifier"
        const val KEY_REQUEST_ID_UUID = "req_guid"
        const val KEY_CONTEXT_ID_UUID = "ctx_guid"
        const val KEY_REMOTE_IP_STRING = "remote_ip"
        const val KEY_CUSTOM_TEXT_STRING = "custom_text"
        const val KEY_CUSTOM_NUMBER_NUM = "custom_number"

        /**
         * Decides how one data entry is written. Valid special keys become top-level fields, with
         * numbers unquoted and strings quoted. A special key with a wrongly typed value (code 0)
         * matches no branch in LogTask and is dropped. Unknown keys go into the nested data
         * string.
         */
        @JvmStatic
        fun isSpecialKey(key: String, value: Any?): Int {
            // returns -1 ->  not special key
            // returns 0  ->  no valid value for special key
            // returns 1  ->  number
            // returns 2  ->  string
            when (key) {
                // Only Int passes here, so a Long user id yields 0 and is dropped, while
                // custom_number accepts any Number such as 2.5.
                KEY_USER_ID_INT, KEY_EVENT_ID_INT, KEY_LOCATION_ID_INT -> return if (value is Int) 1 else 0
                KEY_CUSTOM_NUMBER_NUM -> return if (value is Number) 1 else 0
                KEY_PERSON_ID_STRING, KEY_IDENTIFIER_STRING, KEY_REMOTE_IP_STRING, KEY_CUSTOM_TEXT_STRING -> return if (value is String && value.isNotEmpty()) 2 else 0
                // A String counts when toUUIDSafe parses it to a non-empty UUID, and LogTask then
                // writes the String's own text.
                KEY_REQUEST_ID_UUID, KEY_CONTEXT_ID_UUID -> return if ((value is UUID && value.isNotEmpty()) || (value is String && value.toUUIDSafe().isNotEmpty())) 2 else 0
                else -> return -1
            }
        }
    }

    /**
     * Running byte total of logQueue. addLog grows it, draining shrinks it, and it is clamped at
     * zero.
     */
    private var logBufferSize = 0
    /**
     * Count of LogTasks between onPreExecute and onPostExecute, exposed through areLogsInProgress.
     */
    private var logsInProgress = 0
    /**
     * Lets the next SendTaskRunnable skip the 4.5 s spacing check. Every run clears it, whether it
     * sends or not.
     */
    internal var flush = false
    internal var logQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Set at construction, so the first scheduled run at 10 s already passes the 4.5 s spacing
     * check.
     */
    internal var lastSend = System.currentTimeMillis()
    /**
     * Matches saveFile names such as tmp_123456-37.gz. The random suffix is 0..1023, hence the
     * group of one to four digits.
     */
    internal val logFilePattern = Pattern.compile("^tmp_([0-9]+)-([0-9]{1,4})\\.((log|gz)+)$")
    /**
     * The zone is set to UTC in init, so the literal trailing Z matches the formatted time.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    private val scheduler = ScheduledThreadPoolExecutor(1024)
    private val sendTaskRunnable = SendTaskRunnable()

    init {
        // setRemoveOnCancelPolicy exists only from API 21. It drops cancelled tasks from the work
        // queue immediately.
        if (Build.VERSION.SDK_INT >= 21)
            scheduler.removeOnCancelPolicy = true

        logTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Fixed delay rather than fixed rate: the next run starts 10 s after the previous one
        // finishes.
        scheduler.scheduleWithFixedDelay({ sendTaskRunnable.invoke() }, 10, 10, TimeUnit.SECONDS)

        // The startup record carries the settings and fixed context values and goes through the
        // same asynchronous path as any other entry.
        if (!settings.disableInitLog) {
            log(LogBundle(Log.I, System.currentTimeMillis(), "LogstashLog", "logger instance created", null,
                    LogData()
                            .add("settings", settings)
                            .add(KEY_CONTEXT_ID_UUID, "7A34588D-8F50-4173-A695-E7C91F8369FA")
                            .add(KEY_CUSTOM_TEXT_STRING, "2.2.8")
                            .add(KEY_CUSTOM_NUMBER_NUM, "235".toInt())
            ))
        }
    }

    override fun log(bundle: LogBundle) {
        // A new AsyncTask is created per call. With the default serial executor, records are
        // formatted one at a time in call order.
        LogTask(this).execute(bundle)
    }

    override fun isLoggable(level: Int): Boolean {
        // A settings level that differs from the global one overrides it. For example, settings 4
        // against global 2 makes level 3 return false.
        if (settings.minLogLevel != Log.minLogLevel)
            return level >= settings.minLogLevel
        return super.isLoggable(level)
    }

    @Synchronized
    override fun flush() {
        // Set before the send is queued so the runnable skips the spacing check, though the size
        // checks there can still stop the send.
        flush = true
        sendLog()
    }

    override fun close() {
        // Only schedules a send. shutdown still runs tasks that are already submitted, but the
        // POST itself runs in a SendTask outside this scheduler.
        flush()
        scheduler.shutdown()
    }

    @Suppress("NAME_SHADOWING")
    private fun sendLog() {
        debugPrint("sendLog - flush: $flush - active: ${scheduler.activeCount} - queue: ${scheduler.queue.size} - completed: ${scheduler.completedTaskCount}")
        val sendTaskRunnable = sendTaskRunnable
        // An extra run besides the fixed schedule, on the same pool.
        scheduler.execute { sendTaskRunnable.invoke() }
    }

    @Synchronized
    private fun addLog(content: String) : Boolean {
        // Uses the platform default charset, which is UTF-8 on Android.
        val data = content.toByteArray()
        logQueue.add(data)
        increaseLogBufferSize(data.size)
        // For example, with maxBufferSize 1000 and 990 bytes queued, a 20-byte record makes 1010
        // and returns true, and onPostExecute then calls sendLog.
        return logBufferSize >= settings.maxBufferSize || logQueue.size > settings.maxQueueSize  // false -> wait for next normal send
    }

    @Synchronized
    private fun increaseLogsInProgress() {
        logsInProgress++
    }

    @Synchronized
    private fun decreaseLogsInProgress() {
        if (logsInProgress > 0)
            logsInProgress--
    }

    @Synchronized
    private fun increaseLogBufferSize(value: Int) {
        logBufferSize += value
    }

    @Synchronized
    internal fun decreaseLogBufferSize(value: Int) {
        logBufferSize -= value
        // Keeps the counter non-negative if more bytes are drained than were tracked.
        if (logBufferSize < 0)
            logBufferSize = 0
    }

    @Synchronized
    internal fun areLogsInProgress() = logsInProgress > 0

    internal fun debugPrint(text: String) {
        if (settings.chatty)
            println(text)
    }

    @Suppress("SpellCheckingInspection")
    private fun userAgent() =
            "AndroidLogger/" + "2.2.8" + " (" + Build.VERSION.CODENAME + "; " + Build.VERSION.SDK_INT + ") " + settings.appName + (if (settings.identifier.isNullOrEmpty()) "" else "|${settings.identifier}")

    /**
     * Builds one JSON record per bundle in the background and tracks itself through
     * logsInProgress.
     */
    private class LogTask(private val instance: LogstashLog) : AsyncTask<LogBundle, Unit, Boolean>() {
        override fun onPreExecute() {
            instance.increaseLogsInProgress()
        }

        override fun doInBackground(vararg params: LogBundle): Boolean {
            // Any other argument count yields false, which onPostExecute treats as no early send.
            // The counter raised in onPreExecute is still lowered.
            if (params.size != 1)
                return false

            @Suppress("NAME_SHADOWING")
            val params = params[0]

            // Capacity hints only: 512 plus room for a stack trace or data. The builder grows past
            // them as needed.
            val stackSize = if (params.throwable == null) 0 else 2048
            val dataSize = if (params.data == null) 0 else 1024

            val builder = StringBuilder(512 + stackSize + dataSize)
            builder.append("{\"@logtime\":\"${getLogTime(params.timeStamp)}\"")
            builder.append(",\"log_type\":\"${getLogType(params.level)}\",\"level\":\"${getLogLevel(params.level)}\"")
            builder.append(",\"section\":\"${params.tag ?: instance.settings.defaultTag}\"")
            builder.append(",\"app_name\":\"${instance.settings.appName}\",\"app_version\":\"${instance.settings.appVersion ?: "unknown"}\"")
            builder.append(",\"team\":\"${instance.settings.teamName}\",\"machine_name\":\"${instance.settings.machineName}\"")
            builder.append(",\"operating_system\":\"${instance.settings.sysVersion}\"")

            if (params.message != null && params.message.isNotEmpty())
                builder.append(",\"message\":\"${params.message.safeJson()}\"")

            if (params.throwable != null) {
                builder.append(",\"ex_data\":{")
                // A throwable without a message makes the safe call yield null, so the text null
                // is written inside quotes.
                builder.append("\"message\": \"${params.throwable.message?.safeJson()}\",")
                builder.append("\"stack_trace\": \"${params.throwable.getStackTraceString().safeJson()}\",")
                builder.append("\"type\": \"${params.throwable.javaClass.simpleName}\"}")
            }

            if (params.data != null) {
                // Fills identifier and location_id from settings only when the caller left them
                // out. It writes into the bundle's own map.
                if (!instance.settings.identifier.isNullOrEmpty() && params.data[KEY_IDENTIFIER_STRING] == null)
                    params.data.put(KEY_IDENTIFIER_STRING, instance.settings.identifier)
                if (instance.settings.locationId != null && params.data[KEY_LOCATION_ID_INT] == null)
                    params.data.put(KEY_LOCATION_ID_INT, instance.settings.locationId)

                val rest = HashMap<String, Any?>(params.data.size)
                params.data.entries.forEach {
                    val key = it.key
                    val value = it.value
                    // Code 0 matches no branch, so an invalid special value is silently dropped.
                    when (isSpecialKey(key, value)) {
                        1 -> builder.append(",\"$key\":$value")
                        2 -> builder.append(",\"$key\":\"${value.toString().safeJson()}\"")
                        -1 -> rest[key] = value
                    }
                }
                if (!rest.isNullOrEmpty())
                    // The leftover entries are serialized and embedded as one escaped string, not
                    // as a nested object.
                    builder.append(",\"data\":\"${rest.toJson(true).safeJson()}\"")
            }
            else {
                if (!instance.settings.identifier.isNullOrEmpty())
                    builder.append(",\"identifier\":\"${instance.settings.identifier}\"")
                // Without a data map, location_id is written quoted. In the data path, a valid Int
                // is written unquoted.
                if (instance.settings.locationId != null)
                    builder.append(",\"location_id\":\"${instance.settings.locationId}\"")
            }

            builder.append("}")

            // The result tells onPostExecute whether to trigger an immediate send.
            return instance.addLog(builder.toString())
        }

        override fun onPostExecute(result: Boolean) {
            instance.decreaseLogsInProgress()
            // onPostExecute runs on the main thread, so sendLog only submits work to the
            // scheduler.
            if (result)
                instance.sendLog()
        }

        private fun getLogTime(ts: Long) = instance.logTimeFormat.format(Date(ts))

        private fun getLogLevel(level: Int) =
                when (level) {
                    Log.V -> "trace"
                    Log.D -> "debug"
                    Log.I -> "info"
                    Log.W -> "warning"
                    Log.E -> "error"
                    Log.A -> "critical"
                    else -> "debug"
                }

        // Levels from Log.W through Log.A inclusive give error. For example, Log.E gives error and
        // Log.I gives base.
        private fun getLogType(level: Int) =
                if (level in Log.W..Log.A) "error" else "base"

    }

    /**
     * saveOnFail and saveBeforeSend control disk copies, isCompressed requests gzip, and data is
     * the newline-joined body.
     */
    private class SendTaskConfig(val saveOnFail: Boolean, val saveBeforeSend: Boolean, val isCompressed: Boolean, val data: ByteArray)

    private class SendTask(private val instance: LogstashLog) : AsyncTask<SendTaskConfig?, Unit, Boolean>() {
        override fun doInBackground(vararg params: SendTaskConfig?): Boolean {
            val taskStartTime = System.currentTimeMillis()
            instance.debugPrint("SendTask start")
            // Only the first config is read. A null config throws here, before the try block.
            val saveOnFail = params[0]!!.saveOnFail
            val saveBeforeSend = params[0]!!.saveBeforeSend
            val compressed = params[0]!!.isCompressed
            // data.first records whether gzip actually succeeded. On failure the raw bytes travel
            // with false.
            val data: Pair<Boolean, ByteArray> = if (params[0]!!.isCompressed)
                compressData(params[0]!!.data)
            else
                Pair(false, params[0]!!.data)
            var file: File? = null

            // The body is written to disk before sending and deleted only after HTTP 200.
            if (saveBeforeSend)
                file = saveFile(data)

            try {
                val url = URL(instance.settings.serverUri.toString())
                val conn = url.openConnection() as HttpURLConnection

                conn.doOutput = true
                conn.requestMethod = "POST"
                // The fixed length is the final, possibly compressed, byte count, so exactly
                // data.second must be written.
                conn.setFixedLengthStreamingMode(data.second.size)

                conn.setRequestProperty("User-Agent", instance.userAgent())
                conn.setRequestProperty("Authorization", instance.settings.authorizationHeader)
                conn.setRequestProperty("Content-Type", "application/json")

                if (data.first || compressed)
                    conn.setRequestProperty("Content-Encoding", "gzip")

                conn.connect()

                conn.outputStream.use {
                    it.write(data.second)
                }

                try {
                    val loggedTime = System.currentTimeMillis() - taskStartTime

                    // Any status other than 200, including other 2xx codes, is treated as failure.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        System.err.println("LogstashLog send log failed - statusCode: ${conn.responseCode} (${conn.responseMessage}) - time: $loggedTime ms")
                        // Saves only when no pre-send copy exists, so the body is not written
                        // twice by this branch.
                        if (saveOnFail && file == null)
                            saveFile(data)
                    }
                    else {
                        instance.debugPrint("LogstashLog send log success - time: $loggedTime ms")
                        if (saveBeforeSend && file != null) {
                            try {
                                file.delete()
                            }
                            catch (e: Exception) {
                                System.err.println("Deleting file buffer failed:\n ${e.printStackTrace()}")
                            }
                        }
                        instance.debugPrint("SendTask finished (true) - time: ${System.currentTimeMillis() - taskStartTime}) ms")
                        return true
                    }
                }
                finally {
                    conn.inputStream.close()
                    conn.disconnect()
                }
            }
            catch (e: Exception) {
                System.err.println("LogstashLog send log failed with exception: \"${e.message}\"")
                if (saveOnFail && file == null)
                    saveFile(data)
            }
            instance.debugPrint("SendTask finished (false) - time: ${System.currentTimeMillis() - taskStartTime}) ms")
            return false
        }

        @Suppress("NAME_SHADOWING")
        private fun compressData(data: ByteArray): Pair<Boolean, ByteArray> {
            return try {
                val bos = ByteArrayOutputStream(data.size)
                // Closing the GZIP stream writes its trailer before toByteArray reads the buffer.
                bos.use { stream -> GZIPOutputStream(stream).use { it.write(data) } }

                Pair(true, bos.toByteArray())
            }
            catch (e: Exception) {
                System.err.println(e.message)
                // Falls back to the raw bytes with false, so saveFile picks the .log extension.
                Pair(false, data)
            }

        }

        @Suppress("NAME_SHADOWING")
        private fun saveFile(data: Pair<Boolean, ByteArray>) : File? {
            // Returns null when file buffering is off, and callers treat that the same as a failed
            // save.
            if (!instance.settings.fileBuffer)
                return null

            return try {
                val now = System.currentTimeMillis()
                val extension = if (data.first) "gz" else "log"
                // Random is seeded with the same millisecond used in the name, giving a suffix
                // from 0 to 1023.
                val rand = Random(now).nextInt(1024)
                val file = File(instance.settings.fileBufferLocation, "tmp_$now-$rand.$extension")
                file.writeBytes(data.second)
                file
            }
            catch (e: Exception) {
                System.err.println("LogstashLog save file failed with exception: ${e.message}")
                System.err.println(e.message)
                null
            }
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inner class SendTaskRunnable: () -> Unit {
        /**
         * Skips when a flush finds the buffer above bufferSize, or above fileSize with file
         * buffering on, or when a regular run comes within 4.5 s of the last send. For example, a
         * scheduled run 3 s after a flush-triggered send returns early.
         */
        override fun invoke() {
            // detect socket problem:
            if ((flush && ((logBufferSize > settings.fileSize && settings.fileBuffer) || logBufferSize > settings.bufferSize))
                    || (!flush && System.currentTimeMillis() - lastSend < 4500) ) {
                debugPrint("SendTaskRunnable Socket spam protection")
                flush = false
                return
            }

            val logStringBuffer = ByteArrayOutputStream(logBufferSize)

            // poll can still return null if another run took the last item, hence the break.
            while (logQueue.isNotEmpty()) {
                val data = logQueue.poll() ?: break
                decreaseLogBufferSize(data.size)
                logStringBuffer.write(data)
                // A newline after each record makes the body newline-delimited JSON.
                logStringBuffer.write('\n'.toInt())
            }

            // saveOnFail is true only when the batch exceeds fileSize and file buffering is on.
            // saveBeforeSend simply follows fileBuffer.
            val taskConfig = SendTaskConfig(logStringBuffer.size() > settings.fileSize && settings.fileBuffer, settings.fileBuffer, settings.compressBody, logStringBuffer.toByteArray())
            logStringBuffer.close()
            SendTask(this@LogstashLog).execute(taskConfig)

            // Marks when the send was started, not whether it succeeded.
            lastSend = System.currentTimeMillis()
            flush = false
        }
    }
}
