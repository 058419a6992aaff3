/*
 * Receives intents from a background Nearby Messages subscription and turns beacon sightings into
 * results for a shared receiver. IntentService queues each intent from onStartCommand for
 * onHandleIntent. There the messages client hands the intent to a NearbyMessageListener, which
 * calls back onFound or onLost in this class. Those callbacks pack id, os and type into a Bundle
 * under the receiver's keys and send it to whatever receiver setReceiver stored.
 */
package com.renrivo.android.utilities.ble

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

class NearbyBeaconService : IntentService(NearbyBeaconService::class.java.name), NearbyMessageReceiver {

    /**
     * Only logs the extras under the two keys when they are present, then lets IntentService queue
     * the intent. The extras do not change what onHandleIntent does with it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.hasExtra(NearbySubscriptionReceiver::class.java.simpleName)) {
                Log.i(TAG, "hasExtra")
                val x = intent.extras!![NearbySubscriptionReceiver::class.java.simpleName]
                Log.i(TAG, "hasExtra", LogData().add("x", x))
            }
            if (intent.hasExtra("Hello")) {
                Log.i(TAG, "hasExtra")
                val x = intent.extras!!["Hello"]
                Log.i(TAG, "hasExtra", LogData().add("x", x))
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // A new listener wraps this service for each intent, so the listener's callbacks end
            // up in the onFound and onLost below.
            Nearby.getMessagesClient(applicationContext).handleIntent(intent, NearbyMessageListener(this))
        }
    }

    override fun onFound(id: String, os: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onFound: $id - $type")
        val bundle = Bundle()
        bundle.putString(NearbySubscriptionReceiver.key_id, id)
        bundle.putString(NearbySubscriptionReceiver.key_os, os)
        // The type enum is stored as Serializable, and NearbySubscriptionReceiver casts it back
        // after getSerializable, so both sides must use key_type.
        bundle.putSerializable(NearbySubscriptionReceiver.key_type, type)
        // If setReceiver has not been called yet, receiver is null and the sighting is dropped
        // without any error.
        receiver?.send(NearbySubscriptionReceiver.resultCode_Found, bundle)
    }

    override fun onLost(id: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onLost: $id -  $type")
        val bundle = Bundle()
        bundle.putString(NearbySubscriptionReceiver.key_id, id)
        bundle.putSerializable(NearbySubscriptionReceiver.key_type, type)
        // No os is put here, so NearbySubscriptionReceiver falls back to its default of "n/a" for
        // lost events.
        receiver?.send(NearbySubscriptionReceiver.resultCode_Lost, bundle)
    }

    /**
     * Signal and distance updates stop here, so this background path reports only found and lost
     * sightings.
     */
    override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal) {
        // ignore
    }

    override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance) {
       // ignore
    }

    companion object {

        private val TAG = NearbyBeaconService::class.java.name

        /**
         * Held in the companion, so one receiver serves every instance of the service for the life
         * of the process. It must be set before results arrive, and a later call replaces it.
         */
        private var receiver: NearbySubscriptionReceiver? = null

        fun setReceiver(receiver: NearbySubscriptionReceiver) {
            this.receiver = receiver
        }
    }
}
