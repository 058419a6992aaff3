/*
 * Passes a LAN configuration for a BLE peripheral to the host call interface, then injects the
 * returned response under the callback name. The configuration is a setup key, a DHCP flag and
 * four optional address fields. The response reports its state as an Int drawn from
 * LanConnectionState.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

class SetLanConfigOnBlePeripheralCall : BaseChaynsCall() {

    @JSONRequired
    private var setupKey: String? = null

    @JSONRequired
    private var activeDhcp = false

    private var ipAddress: String? = null
    private var defaultGateway: String? = null
    private var dnsServer: String? = null
    private var subnetMask: String? = null

    @JSONRequired
    private var callback: String? = null

    /**
     * requestHandler is non-null here, unlike in the rating call, so there is no null check before
     * callInterface is used.
     */
    override fun call(requestHandler: BaseCallsInterface) {
        requestHandler.callInterface.setLanConfigOnBlePeripheral(
            setupKey,
            activeDhcp,
            ipAddress,
            defaultGateway,
            dnsServer,
            subnetMask,
            object : Callback<SetLanConfigOnBlePeripheralResponse> {
                // The response object is passed to injectJavascript whole, and its private
                // lanStatus is the only data it holds.
                override fun callback(response: SetLanConfigOnBlePeripheralResponse) {
                    injectJavascript(requestHandler, callback, response)
                }
            })
    }


    @Suppress("unused")
    class SetLanConfigOnBlePeripheralResponse(
        /**
         * One of [LanConnectionState]
         */
        private val lanStatus: Int
    )

    /**
     * Values are non-contiguous: -7 to -1 and 1 to 3. No member uses 0, so a lanStatus of 0
     * matches none of them.
     */
    enum class LanConnectionState(val value: Int) {
        SERVER_NOT_REACHABLE(-7),
        DEVICE_NOT_CONNECTED(-6),
        NOT_SUPPORTED(-5),
        LAN_DISCONNECTED(-4),
        CONNECT_FAILED(-3),
        WRITE_CONFIG_FAILED(-2),
        INVALID_CONFIG(-1),
        SEND_CONFIG(1),
        WRITE_CONFIG_OK(2),
        CONNECTED(3)
    }
}
