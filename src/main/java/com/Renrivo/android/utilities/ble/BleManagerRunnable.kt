/*
 * Wraps a Kotlin lambda as a Java Runnable that calls it on run.
 */
package com.renrivo.android.utilities.ble

internal class BleManagerRunnable(private val function: () -> Unit): Runnable {
    override fun run() {
        function()
    }
}
