package com.renrivo.utilities.logger

import java.io.File

/** Where and how [LogstashLog] buffers and sends its entries. */
data class LogstashSettings(
	val serverUri: String,
	val authorizationHeader: String,
	val appName: String,
	val appVersion: String? = null,
	val teamName: String = "",
	val machineName: String = "",
	val sysVersion: String = "",
	val defaultTag: String = "App",
	val identifier: String? = null,
	val locationId: Int? = null,
	val minLogLevel: Int = Log.minLogLevel,
	val bufferSize: Int = 64 * 1024,
	val maxBufferSize: Int = 32 * 1024,
	val maxQueueSize: Int = 100,
	val fileSize: Int = 512 * 1024,
	val fileBuffer: Boolean = false,
	val fileBufferLocation: File? = null,
	val compressBody: Boolean = true,
	val chatty: Boolean = false,
	val disableInitLog: Boolean = false,
)
