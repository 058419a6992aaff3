/*
 * Holds the external temperature sensor's last reported state, filled from heater replies. update
 * returns false for replies that are not sensor data. Otherwise it parses MAC, battery,
 * temperature and humidity, derives the activated and connected flags from them, and returns true.
 */
package com.renrivo.labs.extremelineheater.ElHeaterState

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand

internal class ElHeaterTempSensor {
    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterTempSensor::class.java)
    }

    var activated: Boolean? = null
        private set

    var connected: Boolean? = null
        private set

    var batVal: Int? = null
        private set

    var macAddress: String? = null
        private set

    var currentTemp: Double? = null
        private set

    var currentHumidity: Double? = null
        private set

    fun update(cmd: ElHeaterBleReadCommand): Boolean {
        if (!cmd.isTempSensorData()) {
            return false
        }

        var tempSensorMac: String? = null
        var tempSensorBat: Int? = null
        var temperature: Double? = null
        var roomHumidity: Double? = null

        cmd.parseTempSensorMacAddress()?.let { parsedMac ->
            LogUtil.d(TAG, "parsed current temp sensor macAddress: $parsedMac")
            tempSensorMac = parsedMac
        }
        // Assigned even when parsing failed, so a reply without a readable MAC clears the previous
        // one.
        macAddress = tempSensorMac
        cmd.parseTempSensorBatVal()?.let { parsedBat ->
            tempSensorBat = parsedBat
            LogUtil.d(TAG, "parsed current temp sensor batVal: $parsedBat %")
        }
        cmd.parseTempSensorTemperature()?.let { parsedTemperature ->
            temperature = parsedTemperature
            LogUtil.d(TAG, "parsed current room temperature: $parsedTemperature °C")
        }
        cmd.parseTempSensorRoomHumidity()?.let { parsedHumidity ->
            roomHumidity = parsedHumidity
            LogUtil.d(TAG, "parsed current room humidity: $parsedHumidity %")
        }

        // Both readings exactly 0.0 mean the sensor is inactive, and the battery then decides the
        // link. With battery 80 the result is activated false, connected true and batVal 80. With
        // battery 0 or missing, connected is false and batVal null.
        if (temperature == 0.0 && roomHumidity == 0.0) {
            activated = false
            currentTemp = null
            currentHumidity = null
            if (tempSensorBat == null || tempSensorBat == 0) {
                batVal = null
                connected = false
            } else {
                batVal = tempSensorBat
                connected = true
            }
        } else {
            // Any other combination counts as active and connected, including one where a reading
            // is missing. Missing readings are stored as null.
            batVal = tempSensorBat
            currentTemp = temperature
            currentHumidity = roomHumidity
            activated = true
            connected = true
        }

        return true
    }
}
