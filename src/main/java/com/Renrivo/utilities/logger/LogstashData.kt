/*
 * Extends LogData with setters for fixed field names; each setter overwrites any earlier value
 * under its key and returns this for chaining. The add and addOrUpdate overrides keep the base
 * behaviour but narrow the return type, so chained calls stay on LogstashData.
 */
package com.renrivo.utilities.logger

import java.util.UUID

open class LogstashData : LogData() {

	override open fun add(key: String, value: Any?): LogstashData {
		super.add(key, value)
		return this
	}

	override open fun addOrUpdate(key: String, value: Any?): LogstashData {
		super.addOrUpdate(key, value)
		return this
	}

	fun setPersonId(personID: String): LogstashData {
		this["person_id"] = personID
		return this
	}

	fun setRemoteIp(remoteIp: String): LogstashData {
		this["remote_ip"] = remoteIp
		return this
	}

	fun setIdentifier(identifier: String): LogstashData {
		this["identifier"] = identifier
		return this
	}

	fun setCustomText(text: String): LogstashData {
		this["custom_text"] = text
		return this
	}

	/**
	 * The UUID is stored as a UUID, and toJson writes it as a quoted string.
	 */
	fun setRequestUid(uid: UUID): LogstashData {
		this["req_guid"] = uid
		return this
	}

	fun setContextUid(uid: UUID): LogstashData {
		this["ctx_guid"] = uid
		return this
	}

	fun setEventId(eventId: Int): LogstashData {
		this["event_id"] = eventId
		return this
	}

	fun setUserId(userId: Int): LogstashData {
		this["user_id"] = userId
		return this
	}

	fun setLocationId(locationId: Int): LogstashData {
		this["location_id"] = locationId
		return this
	}

	fun setCustomNumber(num: Number): LogstashData {
		this["custom_number"] = num
		return this
	}
}
