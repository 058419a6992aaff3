/*
 * Pairs a subscription with an integer type filter and forwards events to it. Discovered, updated
 * and lost events reach the subscription only when isType reports the device type matches the
 * filter. Errors and whole-list updates are forwarded unconditionally, so the list is passed
 * unfiltered. equals and hashCode compare both the subscription and the filter, so one
 * subscription under two filters counts as two holders in a set.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.isType

import java.util.Objects

class AirdentifySubscriptionHolder(val subscription: AirdentifySubscription, val filter: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AirdentifySubscriptionHolder

        if (subscription != other.subscription) return false
        if (filter != other.filter) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(subscription, filter)
    }

    fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) = subscription.onError(message, bluetoothCycle, phoneRestart)

    fun onAirdentifyLost(id: String, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type) =
        if(type.isType(filter))
            subscription.onAirdentifyLost(id, type)
        else Unit

    fun onAirdentifyUpdated(id: String, rssiPercent: Int, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type, batteryPercent: Int?) =
        if(type.isType(filter))
            subscription.onAirdentifyUpdated(id, rssiPercent, type, batteryPercent)
        else Unit

    fun onAirdentifyDiscovered(id: String, rssiPercent: Int, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type) =
        if(type.isType(filter))
            subscription.onAirdentifyDiscovered(id, rssiPercent, type)
        else Unit

    fun onAirdentifyListUpdated(list: Array<Airdentify>) =
        subscription.onAirdentifyListUpdated(list)

}
