package com.renrivo.android.utilities.ble

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

/**
 * onReceiveResult runs on the thread of the given Handler, so subscription callbacks arrive there.
 */
class NearbySubscriptionReceiver(handler: Handler) : ResultReceiver(handler)  {
    companion object {
        private const val TAG = "com.renrivo.android.utilities.ble.NearbySubscriptionReceiver"

        /** Indicator for an Airdentify connection, that shall be removed.*/
        internal const val resultCode_Lost = 99

        /** Indicator for a Airdentify-Id to be added to the List. */
        internal const val resultCode_Found = 42

        /** Id of the Airdentify-Connection. */
        internal const val key_id = "key_id"

        /** OS of the Airdentify-Connection. */
        internal const val key_os = "key_os"

        /** Type of the Airdentify-Connection: [AirdentifyBase.Type] */
        internal const val key_type = "key_ty"
    }

    /** Reference to the owner of this receiver. */
    private lateinit var subscription: NearbySubscription

    /**
     * Sets the [NearbySubscription] that receives the results.
     *
     * @param receiver the [NearbySubscription] to which you want to send results
     */
    internal fun setSubscription(receiver: NearbySubscription) {
        // Must be called before the first result arrives; lateinit throws if subscription is read
        // while unset.
        this.subscription = receiver
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        val id = resultData.getString(key_id, "")
        val os = resultData.getString(key_os, "n/a")
        // Every sender must put key_type; a missing value makes this non-null cast throw.
        val type = resultData.getSerializable(key_type) as AirdentifyBase.Type

        Log.v(TAG, "onReceiveResult: $resultCode - $id ($os)- $type")
        // Result codes other than Found and Lost are ignored after logging.
        when (resultCode) {
            resultCode_Found -> {
                subscription.onAirdentifyDiscovered(id, os, type)
            }
            resultCode_Lost -> {
                subscription.onAirdentifyLost(id, type)
            }
        }
    }
}
