/*
 * Settings for the VanMoof module, passed unchanged to DeviceAppSettings.
 */
package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

class VanMoofAppSettings(fallbackCommandExecutionTimeout: Int, validateBookingUrl: String?) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
