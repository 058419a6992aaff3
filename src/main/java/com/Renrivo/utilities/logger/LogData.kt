/*
 * A string-keyed map of log fields whose add and addOrUpdate return the map itself for chaining;
 * the overrides only forward to HashMap and are open so subclasses can replace them.
 */
package com.renrivo.utilities.logger

open class LogData : HashMap<String, Any?>() {
	override open fun containsKey(key: String): Boolean {
		return super.containsKey(key)
	}

	override open operator fun get(key: String): Any? {
		return super.get(key)
	}

	override open fun getOrDefault(key: String, defaultValue: Any?): Any? {
		return super.getOrDefault(key, defaultValue)
	}

	override open fun remove(key: String): Any? {
		return super.remove(key)
	}

	override open fun remove(key: String, value: Any?): Boolean {
		return super.remove(key, value)
	}

	open fun add(key: String, value: Any?): LogData {
		// Only allow an "add" for an non-existing parameter-key
		if (this.keys.contains(key)) return this
		this[key] = value
		return this
	}

	open fun addOrUpdate(key: String, value: Any?): LogData {
		// "Add or update" functionality
		this[key] = value
		return this
	}
}
