/*
 * Pairs a lock action with its auth response and tracks when the cached entry stops being valid.
 * The expiry comes from the booking end timestamp or from the factory default. updatedTime records
 * the factory's current time when the entry is created or refreshed, and isExpired compares both
 * values against the current time.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockCachingFactory
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

class BleLockCachedEntry(
    lockAction: BleLockActionBundle,
    authResponse: RemoteLockAuthResponse
) {
    companion object {
        private val TAG: String = BleLockCachedEntry::class.java.simpleName
    }

    var lockAction: BleLockActionBundle
    var authResponse: RemoteLockAuthResponse
    private var expireTime: Long
    private var updatedTime: Long

    init {
        this.lockAction = lockAction
        this.authResponse = authResponse
        // A null bookingEndTimestamp falls back to the factory's default expiry timestamp.
        expireTime =
            authResponse.bookingEndTimestamp ?: ChaynsBleLockCachingFactory.getDefaultExpireTimestamp()
        updatedTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()
    }

    /**
     * Takes the other entry's action, response and expiry, then stamps updatedTime with the
     * current time instead of copying the other entry's value.
     */
    fun updateProps(updatedEntry: BleLockCachedEntry) {
        lockAction = updatedEntry.lockAction
        authResponse = updatedEntry.authResponse
        expireTime = updatedEntry.expireTime
        updateReferenceTime()
    }

    fun updateReferenceTime() {
        updatedTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()
    }

    val isExpired: Boolean
        get() {
            val curUtcTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()
            // A current time earlier than updatedTime means the clock moved backward; such entries
            // count as expired and are logged together with their Gson form.
            val expired = curUtcTime > expireTime
            val timeIsBehindUpdatedTime = curUtcTime < updatedTime
            if (timeIsBehindUpdatedTime) {
                val logData = LogData()
                logData.add("expired", expired)
                logData.add("cachedEntry", Gson().toJson(this))
                logData.add("curUtcTime", curUtcTime)
                Log.w(TAG, "BleLockCachedEntry, timeIsBehindUpdatedTime", logData)
            }
            return expired || timeIsBehindUpdatedTime
        }
}
