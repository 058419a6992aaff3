/*
 * Settings for the heater module: both constructor values go to DeviceAppSettings unchanged, and
 * the class adds only a log tag.
 */
package com.renrivo.labs.extremelineheater

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

class ElHeaterAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
): DeviceAppSettings(
    fallbackCommandExecutionTimeout,
    validateBookingUrl
){
    private val TAG = BaseUtil.createTag(ElHeaterAppSettings::class.java)

}
