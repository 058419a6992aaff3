/*
 * Asks callInterface.getCompassData for readings using the onGoing and updateInterval settings.
 * Every CompassData result is passed to injectJavascript with the callback name. Direction lists
 * eight compass points plus an unspecified entry.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired
import com.Renrivo.android.chayns.calls.data.Callback

class GetCompassDataCall : BaseChaynsCall() {

    /**
     * When these optional fields are not set, onGoing stays false and updateInterval stays 0.
     */
    @JSONOptionalRequired
    var onGoing: Boolean = false

    @JSONOptionalRequired
    var updateInterval: Int = 0

    @JSONOptionalRequired
    var callback: String? = null

    data class CompassData(
            val degree: Double,
            val direction: Int,
            val directionDescription: String
    )

    /**
     * The handler is nullable here; if it or its callInterface is null, the safe calls skip the
     * request and nothing is injected.
     */
    override fun call(_requestHandler: BaseCallsInterface?) {
        _requestHandler?.let {
            _requestHandler.callInterface?.getCompassData(onGoing, updateInterval, object : Callback<CompassData> {
                override fun callback(result: CompassData?) {
                    injectJavascript(_requestHandler, callback, result)
                }
            })
        }
    }

    /**
     * The ids step through the eight compass points clockwise from north, followed by UNSPECIFIED
     * as 8 with an empty description.
     */
    internal enum class Direction(val id: Int, val description: String) {
        NORTH(0, "N"),
        NORTH_EAST(1, "NE"),
        EAST(2, "E"),
        SOUTH_EAST(3, "SE"),
        SOUTH(4, "S"),
        SOUTH_WEST(5, "SW"),
        WEST(6, "W"),
        NORTH_WEST(7, "NW"),
        UNSPECIFIED(8, "")
    }
}
