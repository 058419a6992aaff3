/*
 * Keeps an in-memory list of beacon location responses so that a beacon lookup can be answered
 * without a new request. Every read and write of the list happens inside synchronized blocks on
 * one lock object. removeOldResponses drops timed-out entries before both the bulk removal and the
 * all-beacons check. Callers add responses one at a time, use removeExistingBeaconsFromCache to
 * clear older entries for the same beacon and event type, and ask checkAllBeaconsAreCached whether
 * a whole request can be served from the cache.
 */
package com.Renrivo.android.slitte.data.model

import com.renrivo.utilities.logger.Log

class BeaconResponseCache {

    companion object {
        private val TAG: String = BeaconResponseCache::class.java.simpleName
    }

    // caching beacon responses
    private val cachedBeacons: MutableList<BeaconLocationResponse> = mutableListOf()
    /**
     * Lock object that guards cachedBeacons; every method that reads or changes the list
     * synchronizes on it.
     */
    private val syncResponseList = Any()
    private val cacheEnabled: Boolean = true

    /**
     * removes all cached entries which have the same beacon-id and eventType
     */
    fun removeExistingBeaconsFromCache(responses: Array<BeaconLocationResponse>) {
        // Any exception thrown while matching is logged and swallowed, so it never reaches the
        // caller and may leave the list only partly cleaned.
        try {
            Log.v(TAG, "start removeExistingBeaconsFromCache")

            synchronized(syncResponseList) {
                removeOldResponses()

                for (newBeacon in responses) {

                    // Responses with a null beaconId are skipped, and cached entries with a null
                    // beaconId never match.
                    newBeacon.beaconId?.let { newBeaconId ->

                        for (i in cachedBeacons.lastIndex downTo 0) {
                            // Walking backward from the last index means removeAt(i) only shifts
                            // entries already visited, so every matching entry is removed, not
                            // just the newest one.
                            val lastCached = cachedBeacons[i]

                            lastCached.beaconId?.let { cachedBeaconId ->

                                if (newBeaconId == cachedBeaconId) {
                                    // An entry with the same beacon id but a different eventType
                                    // stays, so one beacon can hold cached responses for several
                                    // event types.
                                    if (newBeacon.eventType == lastCached.eventType) {
                                        cachedBeacons.removeAt(i)
                                        Log.v(TAG, "removed last cached beacon $cachedBeaconId, eventType: ${newBeacon.eventType}, cached-eventType: ${lastCached.eventType}, new cachedBeacons-size: ${cachedBeacons.size}")
                                    } else {
                                        // don't remove if eventType is different
                                        Log.v(TAG, "DON'T remove last cached beacon $cachedBeaconId, eventType is different. eventType: ${newBeacon.eventType}, cached: ${lastCached.eventType}, new cachedBeacons-size: ${cachedBeacons.size}")
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.v(TAG, "finish removeExistingBeaconsFromCache")

        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeExistingBeaconsFromCache")
        }
    }

    fun addResponse(response: BeaconLocationResponse) {
        try {
            // The deepCopy() call runs outside the lock, so the locked section is only the append;
            // duplicates are not checked, and repeated adds keep every entry.
            val newResponseDeepCopy = response.deepCopy()

            synchronized(syncResponseList) {
                cachedBeacons.add(newResponseDeepCopy)
                Log.d(TAG, "added cached beacon ${newResponseDeepCopy.beaconId}, eventType: ${response.eventType} , new cached beacon-size: ${cachedBeacons.size}")
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to cache beacon")
        }
    }

    fun checkAllBeaconsAreCached(newBeacons: Array<BeaconLocationRequest.Beacon>): Array<BeaconLocationResponse>? {
        if(!cacheEnabled) {
            return null
        }

        synchronized(syncResponseList) {
            removeOldResponses()

            // Works all-or-nothing: it returns null as soon as one requested beacon has no match,
            // otherwise it collects every match. For example, two beacons with two and one cached
            // entries give an array of three. An empty input yields an empty array, not null.
            val allCachedEntries: MutableList<BeaconLocationResponse> = mutableListOf()

            for (beacon in newBeacons) {
                val result = hasCachedBeacon(beacon.beaconId, beacon.eventType)

                if (result.isEmpty()) {
                    Log.d(TAG, "NOT all beacons found were cached already.")

                    return null
                } else {
                    allCachedEntries.addAll(result)
                }
            }

            Log.d(TAG, "all beacons found were cached already, newBeacons.size(): ${newBeacons.size}")


            return allCachedEntries.toTypedArray()
        }
    }

    private fun removeOldResponses() {
        // JVM monitors are reentrant, so callers that already hold the lock can call this;
        // iterating backward keeps removeAt from skipping entries.
        synchronized(syncResponseList) {
            for (i in cachedBeacons.lastIndex downTo 0) {
                val response = cachedBeacons[i]
                if (response.isCacheTimeout()) {
                    cachedBeacons.removeAt(i)
                    Log.d(TAG, "remove cached response, new response-size: ${cachedBeacons.size}")
                }
            }
        }
    }

    fun hasCachedBeacon(beaconId: String?, eventType: Int): List<BeaconLocationResponse> {
        // may return multiple responses for the same beacon-id and eventType
        val result: MutableList<BeaconLocationResponse> = mutableListOf()

        synchronized(syncResponseList) {

            // A null beaconId yields an empty list, and a new result list is built on each call.
            if (beaconId != null) {
                for (cached in cachedBeacons) {
                    cached.beaconId?.let { cachedId ->
                        if (cachedId == beaconId && cached.eventType == eventType) {
                            result.add(cached)
                        }
                    }
                }
            }
        }

        return result
    }

    fun getCachedBeacons(): List<BeaconLocationResponse> {
        synchronized(syncResponseList) {
            return cachedBeacons
        }
    }

    fun hasCachedBeacons(): Boolean {
        synchronized(syncResponseList) {
            return cachedBeacons.size > 0
        }
    }

    fun reset() {
        synchronized(syncResponseList) {
            cachedBeacons.clear()
        }
    }

}
