/*
 * A PersonId-typed device whose personId is the base id, shown only in toString; uid stays null
 * and battery starts unset.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyPerson(macAddress: String, os: String, personId: String,
                       rssi: Int, txPower: Int) : AirdentifyBase(Type.PersonId, macAddress, personId, os, rssi, txPower) {

    private fun personId(): String {
        return id
    }

    override fun toString(): String {
        return "AirdentifyPerson(personId='${personId()}', ${super.toString(false)})"
    }
}
