/*
 * Heater modes whose numVal ElHeaterData stores as heatMode.
 */
package com.renrivo.labs.extremelineheater.ElHeaterState

enum class HeatMode(val numVal: Int) {
    Normal(0),
    AntiFreeze(1),
    Auto(2)
}
