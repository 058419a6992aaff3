package com.renrivo.utilities.helper

/** Base of a companion object that creates its class's single instance from one argument, once. */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
	private var creator: ((A) -> T)? = creator
	@Volatile
	private var instance: T? = null
	var initError: Throwable? = null

	fun getInstance(arg: A): T {
		instance?.let { return it }
		return synchronized(this) {
			// If creator throws, nothing is stored and creator is kept, so the next call retries;
			// after a success, later args are ignored.
			instance ?: creator!!(arg).also {
				instance = it
				creator = null
			}
		}
	}

	fun tryGetInstance(arg: A): T? = try {
		getInstance(arg).also { initError = null }
	} catch (e: Throwable) {
		initError = e
		null
	}
}
