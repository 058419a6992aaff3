/*
 * Callback invoked when a device action times out; an implementation may throw DeviceException.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException

interface ActionTimeoutCallback {

    @Throws(DeviceException::class)
    fun onActionTimeout()
}
