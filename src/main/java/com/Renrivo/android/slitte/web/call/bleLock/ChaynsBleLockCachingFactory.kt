/*
 * Keeps a process-wide list of cached BLE lock entries, matched by lock and user, and mirrors the
 * whole list into SharedPreferences as JSON. Each public method takes the syncCachedEntries lock.
 * On first access it loads the stored list, then reads or changes the in-memory list and writes
 * the full list back. Entries expire by their own isExpired flag: getValidCachedEntry hides them
 * and removeExpiredEntries deletes them. Exceptions are logged and turned into null, false or no
 * change.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.manager.TimeManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log

/**
 * Only one instance exists per process, created through getInstance because the constructor is
 * private.
 */
class ChaynsBleLockCachingFactory private constructor() {
    private val sp_savedBleLockEntries = "bleLocks_sp"
    private val key_savedBleLockEntries = "bleLocks_key"
    private val gson = Gson()
    /**
     * This lock guards both cachedEntries and the loaded flag, since all reads and writes of them
     * happen inside synchronized blocks on it.
     */
    private val syncCachedEntries = Object()
    /**
     * The stored list replaces this list wholesale on the first load, but only when the stored
     * list is non-empty.
     */
    private var cachedEntries = ArrayList<BleLockCachedEntry>()
    private var entriesLoadedFromSharedPreferences = false

    fun addOrUpdateEntry(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                // getExistingEntry loads the stored entries first, so an entry saved in an earlier
                // run is updated in place rather than added twice.
                val existingEntry = getExistingEntry(entry.lockAction)
                if (existingEntry != null) {
                    existingEntry.updateProps(entry)
                } else {
                    cachedEntries.add(entry)
                }
                // The full list is serialised again on every change, not just the changed entry.
                saveEntriesToSp(cachedEntries)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to addOrUpdateEntry")
        }
    }

    fun updateReferenceTime(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(entry.lockAction)
                // When no entry matches, nothing changes, yet the unchanged list is still saved.
                existingEntry?.updateReferenceTime()
                saveEntriesToSp(cachedEntries)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to updateReferenceTime")
        }
    }

    fun removeExpiredEntries(): Boolean {
        try {
            var removedAtLeastOne = false
            synchronized(syncCachedEntries) {
                loadCachedEntriesFromSpIfNecessary()
                // The loop runs backwards so removeAt does not shift entries that are still to be
                // checked. For example, with size 3, removing index 2 and then index 0 leaves
                // index 1 intact.
                for (i in (cachedEntries.size - 1) downTo 0) {
                    if (cachedEntries[i].isExpired) {
                        cachedEntries.removeAt(i)
                        removedAtLeastOne = true
                    }
                }
                if (removedAtLeastOne) {
                    saveEntriesToSp(cachedEntries)
                }
            }
            return removedAtLeastOne
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeExpiredEntries")
            return false
        }
    }

    fun getValidCachedEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        try {
            // Caching is skipped without touching the list when the bundle forbids cache use or
            // has no user id.
            if (!lockAction.useCacheEntryIsAllowed() || lockAction.tobitUserId == null) {
                return null
            }
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(lockAction)
                // An expired entry yields null but stays in the list until removeExpiredEntries
                // runs.
                return existingEntry?.let {
                    if (it.isExpired) {
                        null
                    } else {
                        it
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
            return null
        }
    }

    private fun getExistingEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        // The lock is reentrant, so callers that already hold it can enter again.
        synchronized(syncCachedEntries) {
            loadCachedEntriesFromSpIfNecessary()
            val i = cachedEntries.iterator()
            while (i.hasNext()) {
                val current = i.next()
                // The first entry naming the same lock (by id and name) and the same user wins.
                if (current.lockAction.refersToSameLock(
                        lockAction.lockId,
                        lockAction.lockName
                    ) && current.lockAction.refersToSameUser(lockAction.tobitUserId)
                ) {
                    return current
                }
            }
        }
        return null
    }

    private fun loadCachedEntriesFromSpIfNecessary() {
        try {
            if (!entriesLoadedFromSharedPreferences) {
                val entriesFromSp = loadEntriesFromSp()
                // A missing or empty stored list leaves the current in-memory list in place.
                if (entriesFromSp != null && entriesFromSp.isNotEmpty()) {
                    cachedEntries = entriesFromSp
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadCachedEntriesFromSpIfNecessary")
        }
    }

    private fun loadEntriesFromSp(): ArrayList<BleLockCachedEntry>? {
        try {
            val sharedPrefs =
                SlitteApp.appContext!!.getSharedPreferences(sp_savedBleLockEntries, 0)

            val jsonEntries = sharedPrefs.getString(key_savedBleLockEntries, null)
                ?: return null

            // The TypeToken keeps the generic element type, so Gson builds BleLockCachedEntry
            // objects rather than maps.
            val type = object : TypeToken<ArrayList<BleLockCachedEntry>>() {}.type

            // An empty stored string is treated the same as no stored value.
            return if (jsonEntries.isNotEmpty()) {
                gson.fromJson(
                    jsonEntries,
                    type
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadEntriesFromSp")
            return null
        } finally {
            // the stored entries are read only once, even if reading fails
            entriesLoadedFromSharedPreferences = true
        }
    }

    private fun saveEntriesToSp(entries: ArrayList<BleLockCachedEntry>): Boolean {
        try {
            val editor =
                SlitteApp.appContext!!.getSharedPreferences(sp_savedBleLockEntries, 0).edit()
            val jsonEntries = gson.toJson(entries)
            editor.putString(key_savedBleLockEntries, jsonEntries)
            // commit writes synchronously and reports success, but the callers in this class
            // ignore the result.
            return editor.commit()
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
            return false
        }
    }

    companion object {
        private val TAG = ChaynsBleLockCachingFactory::class.java.simpleName

        private var instance: ChaynsBleLockCachingFactory? = null
        private val syncInstance: Any = Object()
        private const val defaultCachingTimeMinutes = 60

        /**
         * The instance is created lazily under syncInstance, so concurrent first calls still share
         * one instance.
         */
        fun getInstance(): ChaynsBleLockCachingFactory {
            return synchronized(syncInstance) {
                if (instance == null) {
                    instance = ChaynsBleLockCachingFactory()
                }
                instance!!
            }
        }

        fun getCurrentUtcTimeS(): Long {
            return TimeManager.getInstance().getUTCTime()
        }

        fun getDefaultExpireTimestamp(): Long {
            // This adds 60 * 60 = 3600 to the current time, one hour in seconds. For example, a
            // current time of 1000 gives 4600.
            return getCurrentUtcTimeS() + 60 * defaultCachingTimeMinutes
        }
    }
}
