package com.renrivo.utilities.logger

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Logging facade: each entry goes as a [LogInstance.LogBundle] to every registered [LogInstance]
 * whose [LogInstance.isLoggable] takes its level.
 */
object Log {
	/**
	 * Same numbers as the android.util.Log priorities, VERBOSE 2 to ASSERT 7.
	 */
	const val V = 2
	const val D = 3
	const val I = 4
	const val W = 5
	const val E = 6
	const val A = 7

	/**
	 * Read on every isLoggable call; instances that override isLoggable may ignore it.
	 */
	@JvmStatic
	var minLogLevel = V

	@JvmStatic
	val instances: MutableList<LogInstance> = CopyOnWriteArrayList(listOf(LogcatLog()))

	@JvmStatic fun v(tag: String, msg: String?) = log(V, tag, null, msg, null)
	@JvmStatic fun v(tag: String, t: Throwable?) = log(V, tag, t, null, null)
	@JvmStatic fun v(tag: String, t: Throwable?, msg: String?) = log(V, tag, t, msg, null)
	@JvmStatic fun v(tag: String, msg: String?, data: LogData?) = log(V, tag, null, msg, data)
	@JvmStatic fun v(tag: String, t: Throwable?, msg: String?, data: LogData?) = log(V, tag, t, msg, data)

	@JvmStatic fun d(tag: String, msg: String?) = log(D, tag, null, msg, null)
	@JvmStatic fun d(tag: String, t: Throwable?) = log(D, tag, t, null, null)
	@JvmStatic fun d(tag: String, t: Throwable?, msg: String?) = log(D, tag, t, msg, null)
	@JvmStatic fun d(tag: String, msg: String?, data: LogData?) = log(D, tag, null, msg, data)
	@JvmStatic fun d(tag: String, t: Throwable?, msg: String?, data: LogData?) = log(D, tag, t, msg, data)

	@JvmStatic fun i(tag: String, msg: String?) = log(I, tag, null, msg, null)
	@JvmStatic fun i(tag: String, t: Throwable?) = log(I, tag, t, null, null)
	@JvmStatic fun i(tag: String, t: Throwable?, msg: String?) = log(I, tag, t, msg, null)
	@JvmStatic fun i(tag: String, msg: String?, data: LogData?) = log(I, tag, null, msg, data)
	@JvmStatic fun i(tag: String, t: Throwable?, msg: String?, data: LogData?) = log(I, tag, t, msg, data)

	@JvmStatic fun w(tag: String, msg: String?) = log(W, tag, null, msg, null)
	@JvmStatic fun w(tag: String, t: Throwable?) = log(W, tag, t, null, null)
	@JvmStatic fun w(tag: String, t: Throwable?, msg: String?) = log(W, tag, t, msg, null)
	@JvmStatic fun w(tag: String, msg: String?, data: LogData?) = log(W, tag, null, msg, data)
	@JvmStatic fun w(tag: String, t: Throwable?, msg: String?, data: LogData?) = log(W, tag, t, msg, data)

	@JvmStatic fun e(tag: String, msg: String?) = log(E, tag, null, msg, null)
	@JvmStatic fun e(tag: String, t: Throwable?) = log(E, tag, t, null, null)
	@JvmStatic fun e(tag: String, t: Throwable?, msg: String?) = log(E, tag, t, msg, null)
	@JvmStatic fun e(tag: String, msg: String?, data: LogData?) = log(E, tag, null, msg, data)
	@JvmStatic fun e(tag: String, t: Throwable?, msg: String?, data: LogData?) = log(E, tag, t, msg, data)

	@JvmStatic
	fun flush() = instances.forEach { it.flush() }

	private fun log(level: Int, tag: String, t: Throwable?, msg: String?, data: LogData?) {
		// One timestamp for all instances; the bundle is built even when no instance takes the
		// level.
		val bundle = LogInstance.LogBundle(level, System.currentTimeMillis(), tag, msg, t, data)
		// An exception thrown by one instance stops delivery to the instances after it.
		instances.forEach { if (it.isLoggable(level)) it.log(bundle) }
	}

	abstract class LogInstance {
		abstract fun log(bundle: LogBundle)

		open fun flush() {}

		open fun close() {}

		open fun isLoggable(level: Int): Boolean = level >= minLogLevel

		class LogBundle(
			val level: Int,
			val timeStamp: Long,
			val tag: String?,
			val message: String?,
			val throwable: Throwable?,
			val data: LogData?,
		) {
			/**
			 * Empty string when there is no data.
			 */
			fun dataAsJson(pretty: Boolean): String = data?.toJson(pretty) ?: ""
		}
	}
}
