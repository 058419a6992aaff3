/*
 * Adapts Nearby Messages callbacks into NearbyMessageReceiver calls by reading each iBeacon
 * message's proximity UUID, major and minor. Person beacons come under one of two UUIDs, one for
 * iOS and one for Android. Their major and minor are turned into a person id by Scramble, and they
 * are reported as PersonId. Beacons under the third UUID are reported as Beacon with a
 * "major:minor" id. Non-iBeacon messages and unknown UUIDs are dropped, and only Beacon-type
 * sightings pass on signal and distance updates.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.IBeaconId
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData

/**
 * Keeps no state besides the receiver, so a fresh instance per intent behaves the same as a
 * long-lived one.
 */
internal class NearbyMessageListener(private val receiver: NearbyMessageReceiver): MessageListener() {

    override fun onFound(message: Message) {
        super.onFound(message)

        // Filters out every message that is not an iBeacon sighting before IBeaconId.from parses
        // it.
        if(message.isIBeacon()) {
            val id = IBeaconId.from(message)
            when (id.proximityUuid) {
                UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS() -> {
                    val personId = Scramble.unscramblePersonId(id.major, id.minor)
                    // Both person UUIDs yield the same kind of id; only the os string records
                    // which platform advertised it.
                    receiver.onFound(personId, "ios", AirdentifyBase.Type.PersonId)
                }
                UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android() -> {
                    val personId = Scramble.unscramblePersonId(id.major, id.minor)
                    receiver.onFound(personId,"android", AirdentifyBase.Type.PersonId)
                }
                UUIDs.getChaynsBeaconProximityUUID() -> {
                    // Major and minor are 16-bit shorts, so toInt sign-extends them and the mask
                    // restores the unsigned value. For example, a major of -1 with a minor of 7
                    // gives "65535:7" rather than "-1:7".
                    val beaconId = "${id.major.toInt() and 0xFFFF}:${id.minor.toInt() and 0xFFFF}"
                    receiver.onFound(beaconId, "n/a", AirdentifyBase.Type.Beacon)
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    override fun onLost(message: Message) {
        super.onLost(message)

        if(message.isIBeacon()) {
            val id = IBeaconId.from(message)
            when (id.proximityUuid) {
                // Lost events merge the two person UUIDs because onLost carries no os. Using the
                // same Scramble mapping keeps the id equal to the one onFound sent.
                UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(),
                UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android() -> {
                    val personId = Scramble.unscramblePersonId(id.major, id.minor)
                    receiver.onLost(personId, AirdentifyBase.Type.PersonId)
                }
                UUIDs.getChaynsBeaconProximityUUID() -> {
                    // Built exactly as in onFound so a receiver can match this lost id to the
                    // earlier found id.
                    val beaconId = "${id.major.toInt() and 0xFFFF}:${id.minor.toInt() and 0xFFFF}"
                    receiver.onLost(beaconId, AirdentifyBase.Type.Beacon)
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    override fun onBleSignalChanged(message: Message, signal: BleSignal) {
        super.onBleSignalChanged(message, signal)

        if(message.isIBeacon()) {
            val id = IBeaconId.from(message)
            // Logged before the UUID check, so person beacons still show in the log even though
            // they are not forwarded.
            Log.v(TAG, "onBleSignalChanged", LogstashData().add("beacon", id).add("signal", signal))
            when (id.proximityUuid) {
                UUIDs.getChaynsBeaconProximityUUID() -> {
                    val beaconId = "${id.major.toInt() and 0xFFFF}:${id.minor.toInt() and 0xFFFF}"
                    receiver.onBleSignalChanged(beaconId, AirdentifyBase.Type.Beacon, signal)
                }
                else -> {
                    // ignore
                    Log.v(TAG, "Invalid proximityUUID onSignalChanged: ${id.proximityUuid}")
                }
            }
        }
    }

    override fun onDistanceChanged(message: Message, distance: Distance) {
        super.onDistanceChanged(message, distance)

        if(message.isIBeacon()) {
            val id = IBeaconId.from(message)
            Log.v(TAG, "onDistanceChanged", LogstashData().add("beacon", id).add("distance", distance))
            when(id.proximityUuid) {
                UUIDs.getChaynsBeaconProximityUUID() -> {
                    val beaconId = "${id.major.toInt() and 0xFFFF}:${id.minor.toInt() and 0xFFFF}"
                    receiver.onDistanceChanged(beaconId, AirdentifyBase.Type.Beacon, distance)
                }
                else -> {
                    // ignore
                    Log.v(TAG, "Invalid proximityUUID onDistanceChanged: ${id.proximityUuid}")
                }
            }
        }
    }

    companion object {
        private const val TAG = "com.renrivo.android.utilities.ble.MessageListener"
    }
}
