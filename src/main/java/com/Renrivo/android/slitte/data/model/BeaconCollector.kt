package com.Renrivo.android.slitte.data.model

import android.os.Handler
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon.EventType
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon.EventType.EXIT
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.utilities.logger.Log
import kotlin.math.roundToLong

/**
 * An object of type BeaconCollector is used to collect found beacons and notifies
 * when the countdown has finished.
 */
class BeaconCollector(private val validTime: Int) {
    private var countdownHandler: Handler? = null
    private val beacons = ArrayList<Beacon>()
    private val syncBeaconList = Any()
    private val syncCountdown = Any()
    private val syncLostHandler = Any()
    /**
     * Two hours in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000.
     */
    private val collectTime = 1000 * 60 * 60 * 2
    private val lostHandlers = mutableListOf<LostHandler>()

    fun startCallbackCountdown(waitTimeMs: Int, minTimeLastUpdated: Long,
                               collectFinishedCallback: CollectFinishedCallback) {
        synchronized(syncCountdown) {
            try {
                // Only one countdown runs at a time. A call while one is pending is ignored, and
                // its callback and minTimeLastUpdated are dropped.
                if (countdownHandler == null) {
                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one.
                    countdownHandler = Handler()
                    countdownHandler!!.postDelayed({
                        try {
                            val validBeacons = deepCopyValidBeacons(minTimeLastUpdated)

                            // Cleared before the callback runs, so the callback can start the next
                            // countdown.
                            synchronized(syncCountdown) {
                                countdownHandler = null;
                            }

                            collectFinishedCallback.onCollectFinished(validBeacons);
                        } catch (e: Exception) {
                            Log.w(TAG, "failed handle countdown finish")

                            synchronized(syncCountdown) {
                                countdownHandler = null;
                            }
                        }
                    }, waitTimeMs.toLong())
                }
            } catch (e: Exception) {
                Log.w(TAG, "failed to start countdown")

                synchronized(syncCountdown) {
                    countdownHandler = null
                }
            }
        }
    }

    /**
     * Adds or updates the beacon in this
     * {@code BeaconCollector} according to the EventType and the beacon Type.
     *
     * @param id The Beacon id
     * @param eventType The EventType
     * @param type The beacon Type
     * @param distance The distance to the beacon
     * @param clearHandler Whether a pending delayed lost handler of this beacon is removed
     * @return The added or updated beacon.
     */
    fun onFoundBeacon(id: String, eventType: EventType, type: Type, distance: Double, clearHandler: Boolean): Beacon? {
        if(clearHandler) removeOnLostHandler(id)
        return addBeacon(id, type, eventType, distance)
    }

    /**
     * Adds an EXIT event for the beacon, so it will be considered lost.
     */
    fun onLostBeacon(id: String, type: Type, clearHandler: Boolean): Beacon? {
        if(clearHandler)removeOnLostHandler(id)
        return addBeacon(id, type, EventType.EXIT, NO_DISTANCE)
    }

    /**
     * @param onLostDelayMs Delay after which the EXIT event is added for the beacon
     */
    fun onLostBeaconDelayed(id: String, type: Type, onLostDelayMs: Int, callback: OnLostFinishedCallback){
        try {
            synchronized(syncLostHandler) {
                //before add a new onLostHandler, we need to remove the old one, if there is one
                removeOnLostHandler(id)

                val lostHandler = LostHandler(id)
                lostHandlers.add(lostHandler)

                lostHandler.postDelayed({
                    try {
                        // addBeacon returns null for non-Beacon types, so the callback is skipped
                        // for them.
                        addBeacon(id, type, EventType.EXIT, NO_DISTANCE)?.let {
                            callback.onLostSet(it)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, e, "onLostBeaconDelayed() error")
                    }
                }, onLostDelayMs.toLong())
            }
        }catch (e : Exception){
             Log.w(TAG, e, "onLostBeacon() error")
        }
    }

    fun getFoundBeacons(): List<Beacon> {
        val beaconsList = ArrayList<Beacon>()
        synchronized(syncBeaconList) {
            for(beacon in beacons) {
                // Stored eventType is the raw value, so it is compared with EXIT.value.
                if(beacon.eventType != EventType.EXIT.value) {
                    beaconsList.add(beacon)
                }
            }
        }

        return beaconsList;
    }

    private fun removeOnLostHandler(beaconId: String){
        synchronized(syncLostHandler) {
            val beaconCount = lostHandlers.size
            for (i in 0 until beaconCount) {
                // Only the first matching handler is removed. Empty or null ids never match.
                if(!StaticMethods.isNullOrEmpty(lostHandlers[i].beaconId) && !StaticMethods.isNullOrEmpty(beaconId) && lostHandlers[i].beaconId == beaconId){
                    // A null token cancels every pending post on this handler.
                    lostHandlers[i].removeCallbacksAndMessages(null)
                    lostHandlers.removeAt(i)
                    break
                }
            }
        }
    }

    private fun addBeacon(id: String, type: Type, type2: EventType, distance: Double): Beacon? {

        try {
            if (type != Type.Beacon) {
                return null
            }

            var updated_distance = distance
            var eventType: EventType = type2
            // Rounds to two decimals, e.g. 3.14159 -> 314.159 -> 314 -> 3.14. NO_DISTANCE (-1.0)
            // is kept unchanged.
            if (distance > 0) updated_distance = (distance * 100).roundToLong().toDouble() / 100

            if(eventType == EventType.EXIT)
                // Runs outside syncBeaconList, so LocalPushManager is told before the list
                // changes.
                LocalPushManager.getInstance().updateBeaconFound(id,false)

            val time = System.currentTimeMillis()
            var beacon: Beacon?

            synchronized(syncBeaconList) {
                beacon = hasBeacon(id)
                // Only ENTER carries an entry time. Other events use -1, which never overwrites
                // enterTimestamp below.
                val entryTimestamp = if(eventType == EventType.ENTER) System.currentTimeMillis() else -1L

                if (beacon == null) {
                    beacon = Beacon(id, eventType, updated_distance, time, entryTimestamp)
                    beacons.add(beacon!!)
                    Log.v(TAG, "added beacon, new beacon-size: " + beacons.size)
                } else {

                    //check, if the event is flickering
                    if((eventType == EventType.ENTER || eventType == EventType.RANGE) &&
                            (beacon!!.eventType == EventType.ENTER.value || beacon!!.eventType == EventType.RANGE.value)) {
                        if(beacon!!.enterTimestamp > 0 &&
                                !StaticMethods.isTimeout(beacon!!.updatedTimestamp, 1000 * 30) && //not timeout --> last (found) event is not outdated
                                StaticMethods.isTimeout(beacon!!.enterTimestamp, 2000)) { //entered more than 2 seconds ago
                            eventType = EventType.RANGE;
                        } else {
                            Log.v(TAG, "filter out flickering onFound() event!")
                            eventType = EventType.ENTER
                        }
                    }

                    //update enterTimeStamp if old beaconState is EXIT and the eventType is ENTER
                    if(beacon!!.eventType == EXIT.value && entryTimestamp > 0){
                        Log.v(TAG, "update enter timestamp")
                        beacon!!.enterTimestamp = entryTimestamp;
                    }

                    beacon!!.setEventType(eventType)
                    beacon!!.distance = updated_distance
                    beacon!!.updatedTimestamp = time
                    Log.v(TAG, "updated beacon " + beacon!!.beaconId + ", eventType: " + eventType + ", new beacon-size: " + beacons.size)
                }

                // Pruning runs on every add, so entries older than collectTime are dropped here as
                // well.
                removeOldBeacons()
            }

            return beacon

        } catch (e: Exception) {
            Log.w(TAG, e, "add beacon failed")
            return null
        }
    }

    /**
     * Removes all beacons which are outdated. Outdated means that the collectTime is exceeded.
     */
    fun removeOldBeacons() {
        synchronized(syncBeaconList) {
            var i = 0
            while (i < beacons.size) {
                val b = beacons[i]

                if (StaticMethods.isTimeout(b.updatedTimestamp, collectTime.toLong())) {
                    beacons.removeAt(i)
                    i-- //after removal, i++ would skip 1 element, so we need to decrement i --> i--
                    Log.v(TAG, "remove beacon $i, new beacon-size: ${beacons.size}")
                }
                i++
            }
        }
    }

    fun hasBeacon(id: String?): Beacon? {
        synchronized(syncBeaconList) {
            if(id != null) {
                for (beacon in beacons) {
                    if (beacon != null &&
                            beacon.beaconId != null &&
                            beacon.beaconId == id)
                        return beacon
                }
            }

            return null
        }
    }

    fun getBeacons(): List<Beacon?>? {
        synchronized(syncBeaconList) {
            // Returns the backing list itself, so later adds and removals show through it.
            return beacons
        }
    }

    fun hasValidBeacons(): Boolean {
        synchronized(syncBeaconList) {
            for (i in beacons.indices) {
                val b = beacons[i]

                // EXIT beacons count too. Only updatedTimestamp within validTime matters.
                if (!StaticMethods.isTimeout(b.updatedTimestamp, validTime.toLong())) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Returns the time to wait until the first valid found beacon is timed out.
     * If there is no such beacon the full wait time is returned.
     * @param maxWaitTime The wait time until the beacon gets timed out from when it was updated.
     * @return Time to wait.
     */
    fun getRemainingWaitTime(maxWaitTime: Long): Long {
        synchronized(syncBeaconList) {
            removeOldBeacons()

            // Only the first non-EXIT beacon still within validTime, in list order, is used. The
            // break skips all others.
            for (i in beacons.indices) {
                if (beacons[i].eventType != EXIT.value && !StaticMethods.isTimeout(beacons[i].updatedTimestamp, validTime.toLong())) {
                    // E.g. maxWaitTime 10000 with the beacon updated 4000 ms ago gives 6000.
                    var temp = maxWaitTime - (System.currentTimeMillis() - beacons[i].updatedTimestamp)
                    Log.v(TAG, "beacon $i, remainingWaitTime: $temp")

                    if (temp < 0) {
                        temp = 0
                    }

                    // A beacon updated this very millisecond gives temp == maxWaitTime and falls
                    // through to the same value.
                    if (temp < maxWaitTime) {
                        Log.v(TAG, "RESULT remainingWaitTime: $temp")
                        return temp
                    }
                    break
                }
            }

            Log.v(TAG, "MAX remainingWaitTime: $maxWaitTime")
            return maxWaitTime

        }
    }

    @JvmOverloads
    fun deepCopyValidBeacons(minTimeLastUpdated: Long = -1): Array<Beacon> {
        synchronized(syncBeaconList) {
            val list = ArrayList<Beacon>()
            for (i in beacons.indices) {

                val lastUpdated = beacons[i].updatedTimestamp
                if (minTimeLastUpdated > 0) {
                    if (lastUpdated >= minTimeLastUpdated) {
                        list.add(beacons[i])
                    }
                }
                else {
                    if (!StaticMethods.isTimeout(beacons[i].updatedTimestamp, validTime.toLong())) {
                        list.add(beacons[i])
                    }
                }
            }
            Log.v(TAG, "deepCopyValidBeacons, valid-count: " + list.size + ", totalCount: " + beacons.size)
            return list.toTypedArray()
        }
    }

    /**
     * Removes all beacons.
     */
    fun reset() {
        synchronized(syncBeaconList) {
            beacons.clear()
        }
    }

    interface CollectFinishedCallback {
        fun onCollectFinished(beacons: Array<Beacon>)
    }

    interface OnLostFinishedCallback {
        fun onLostSet(beacon: Beacon?)
    }

    /**
     * Its own Handler per beacon lets removeCallbacksAndMessages cancel just that beacon's pending
     * EXIT.
     */
    class LostHandler(val beaconId: String): Handler()

    companion object {
        const val NO_DISTANCE = -1.0
        private val TAG = BeaconCollector::class.java.simpleName
    }
}
