/*
 * Writes log bundles to Android logcat by joining the message, the data map as JSON and the stack
 * trace into one text. That text is printed in pieces of at most 4000 characters, split at line
 * breaks, and level 7 goes through wtf. Tags come from the bundle or the default and are cut to 23
 * characters below API 24. withoutLevelCheck wraps this logger in one whose isLoggable always
 * returns true.
 */
package com.renrivo.utilities.logger

import android.os.Build
import com.renrivo.utilities.logger.Log.LogInstance
import com.renrivo.utilities.logger.Log.LogInstance.LogBundle
import kotlin.math.min

class LogcatLog(
	private val pretty: Boolean = true,
	private val defaultTag: String = "App",
) : LogInstance() {

	override fun log(bundle: LogBundle) {
		val tag = bundle.tag.asSafeTag()
		var message = bundle.message ?: ""
		if (bundle.data != null)
			message += "\n${bundle.dataAsJson(pretty)}"
		if (bundle.throwable != null)
			message += "\n${bundle.throwable.getStackTraceString()}"

		if (message.isEmpty())
			return

		val chunkSize = 4000
		val maxLength = message.length

		// Short messages are printed at once, longer ones line by line in chunks
		if (maxLength <= chunkSize) {
			if (bundle.level == 7)
				android.util.Log.wtf(tag, message)
			else
				android.util.Log.println(bundle.level, tag, message)
			return
		}

		var start = 0

		do {
			// Each outer pass prints one line; a line with no further break runs to the end of the
			// message.
			var nextLineBreak = message.indexOf('\n', start).let { if (it == -1) maxLength else it }

			do {
				// A line longer than the chunk is split, so a 9000-character line prints as 4000,
				// 4000 and 1000 characters.
				val end = min(nextLineBreak, start + chunkSize)
				val part = message.substring(start, end)

				if (bundle.level == 7)
					android.util.Log.wtf(tag, part)
				else // In any other case just print always to logcat
					android.util.Log.println(bundle.level, tag, part)

				start = end
			} while (end < nextLineBreak)

			start++ // We want to skip the line break
		} while (start < maxLength)
	}

	private fun String?.asSafeTag(): String {
		val tag = this ?: defaultTag
		// Before API 24 tags are limited to 23 chars.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && tag.length > 23) {
			val lastClassIndex = tag.lastIndexOf('.')
			// Only tags with a dot that is neither first nor last are abbreviated, so
			// com.example.network.MyClassName becomes c.e.n.MyClassName.
			if (lastClassIndex > 0 && lastClassIndex < (tag.length - 1)) {
				val className = tag.substring(lastClassIndex + 1)
				val parts = tag.substring(0, lastClassIndex).split(".")

				val builder = StringBuilder(23)

				for (p in parts) {
					if (p.length > 1) {
						builder.append(p.substring(0, 1)).append(".")
					} else {
						builder.append(p).append(".")
					}
				}
				builder.append(className)

				if (builder.length <= 23) {
					return builder.toString()
				} else {
					return builder.toString().substring(0, 23)
				}
			}

			// Tags without a usable dot are cut to their first 23 characters.
			return tag.substring(0, 23)
		}

		return tag
	}

	fun withoutLevelCheck(): LogInstance {
		return object : LogInstance() {
			override fun log(bundle: LogBundle) {
				this@LogcatLog.log(bundle)
			}

			override fun flush() {
				this@LogcatLog.flush()
			}

			override fun close() {
				this@LogcatLog.close()
			}

			override fun isLoggable(level: Int): Boolean {
				return true
			}
		}
	}

	override fun close() {}
	override fun flush() {}
}
