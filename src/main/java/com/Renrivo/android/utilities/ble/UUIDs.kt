package com.renrivo.android.utilities.ble

import java.util.UUID

/**
 * UUIDs of the "Airdentify" iBeacons and of the ride server's GATT service.
 *
 * The first commit holds none of the values: these are random (version 4) UUIDs of this build.
 */
object UUIDs {
    /**
     * Parsed once, when the object is first used; a malformed string would throw there.
     */
    private val airdentifyPersonIdBeaconProximityUUID_iOS = UUID.fromString("43192dc8-1e90-4b41-9a96-ee7e5a7dc739")
    private val airdentifyPersonIdBeaconProximityUUID_android = UUID.fromString("fe8f9f42-c0f9-493b-8d58-6d9277b845bf")
    private val chaynsBeaconProximityUUID = UUID.fromString("b44fa96f-9ae1-4e44-84f5-635f9ff78f52")

    /**
     * GATT service of the ride server; the three characteristics below belong to it.
     */
    val bleRideServerService: UUID = UUID.fromString("bec439f2-985e-4fa9-b467-1bd392292297")
    val bleRideChrUnlock: UUID = UUID.fromString("4af78bdf-7846-4055-a898-b991dd4ce210")
    val bleRideChrPower: UUID = UUID.fromString("60f9abfc-b278-4814-899a-cd0ce5d0a2a0")
    val bleRideChrDrive: UUID = UUID.fromString("9d8fdd0b-e5c1-475d-8a7f-103b6f31db0e")

    /** Proximity UUID of the persons advertised by iOS devices. */
    @JvmStatic
    fun getAirdentifyPersonIdBeaconProximityUUID_iOS() = airdentifyPersonIdBeaconProximityUUID_iOS

    /** Proximity UUID of the persons advertised by android devices. */
    @JvmStatic
    fun getAirdentifyPersonIdBeaconProximityUUID_android() = airdentifyPersonIdBeaconProximityUUID_android

    /** Proximity UUID of the chayns (kontakt.io) beacons. */
    @JvmStatic
    fun getChaynsBeaconProximityUUID() = chaynsBeaconProximityUUID
}
