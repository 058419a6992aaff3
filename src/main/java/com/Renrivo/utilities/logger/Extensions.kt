/*
 * Builds log text from several inputs: it escapes strings for JSON, turns a throwable's stack
 * trace into text, and writes a string-keyed map as one JSON object. toJson writes numbers,
 * booleans, strings and UUIDs itself. It passes every other value to tryConvert, which uses
 * Jackson and returns a quoted error string in place of throwing.
 */
package com.renrivo.utilities.logger

import com.fasterxml.jackson.databind.ObjectMapper
import com.renrivo.utilities.helper.extensions.range
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

/**
 * Replaces symbols, which will break the json syntax for logstash
 */
fun String.safeJson(): String = if (isEmpty()) {
	""
} else {
	// Backslashes are escaped first so the backslashes added by later replacements are not
	// doubled; tabs become four spaces rather than an escape.
	replace("\\", "\\\\")
		.replace("\"", "\\\"")
		.replace("\u0008", "\\b")
		.replace("\n", "\\n")
		.replace("\r", "\\r")
		.replace("\t", "    ")
}

fun Throwable.getStackTraceString(): String {
	val sw = StringWriter(256)
	val pw = PrintWriter(sw, false)
	printStackTrace(pw)
	pw.flush()
	return sw.toString()
}

// Clamps to the log levels 2 (verbose) to 7 (wtf)
fun Int.rangeLogLevel() = range(2, 7)

fun Map<String, *>.toJson(pretty: Boolean = false): String {
	val bufferLength = 100 * 1024
	val json = StringBuilder(bufferLength)
	json.append("{")
	if (pretty) json.append("\n  ")
	var first = true
	this.forEach { entry ->
		val key = entry.key
		val value: Any? = entry.value
		// The flag puts a comma before every entry except the first, so two entries give
		// {"a":1,"b":2}.
		if (first) {
			first = false
		} else {
			json.append(",")
			if (pretty) json.append("\n  ")
		}
		json.append("\"$key\":")
		when (value) {
			is Number, is Boolean -> {
				if (pretty) json.append(" ")
				json.append(value.toString())
			}
			is String, is UUID -> {
				if (pretty) json.append(" ")
				json.append("\"${value.toString().safeJson()}\"")
			}
			else -> {
				val data = tryConvert(value, pretty)
				if (pretty) {
					json.append(" ")
					// Prefixes each following line of the nested Jackson output with two spaces so
					// it sits inside the outer object.
					json.append(data.replace("\n", "  \n  "))
				} else {
					json.append(data)
				}
			}
		}
	}
	if (pretty) json.append("\n")
	json.append("}")
	return json.toString()
}

/**
 * Serializes an object to json string by using jackson library
 */
fun tryConvert(value: Any?, pretty: Boolean): String {
	val jackson = ObjectMapper()
	return when {
		value == null -> {
			"null"
		}
		// A type Jackson reports it cannot serialize yields a quoted placeholder naming its class
		// instead of an exception.
		jackson.canSerialize(value::class.java).not() -> {
			"\"Cannot serialize object: ${value::class.java.name}\""
		}
		else -> try {
			if (pretty) {
				jackson.writerWithDefaultPrettyPrinter().writeValueAsString(value)
			} else {
				jackson.writeValueAsString(value)
			}
		} catch (e: Exception) {
			System.err.println(e.message)
			"\"Cannot serialize object: ${e.message ?: "ERROR"}\""
		}
	}
}
