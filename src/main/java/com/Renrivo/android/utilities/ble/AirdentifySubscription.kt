/*
 * Callbacks a listener implements to hear of devices being discovered, updated with signal and
 * battery, lost, or of the full current list.
 */
package com.renrivo.android.utilities.ble

interface AirdentifySubscription: BleSubscription {
    fun onAirdentifyDiscovered(id: String, signal: Int, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type)
    fun onAirdentifyUpdated(id: String, signal: Int, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type, batteryPercent: Int?)
    fun onAirdentifyLost(id: String, type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type)
    fun onAirdentifyListUpdated(list: Array<Airdentify>)
}
