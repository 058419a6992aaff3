/*
 * Handles the write callback of the auth command by enabling the bike profile's notifications,
 * then reporting the connection ready once the default auth action is completely finished. The
 * write callback and every notification callback clear the pending response timeout and arm a new
 * one with the command's action timeout, so the timer restarts at each step. If notifications are
 * enabled but no notify data has arrived yet, polling over three profile fallbacks starts instead.
 * Any exception ends the bundle's progress.
 */
package com.renrivo.labs.vanmoof

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleWriteCommand
import com.renrivo.labs.vanmoof.VanMoofProfiles.VanMoofBikeProfile

internal class VanMoofModuleSendAuthCommandToBikeInlinedSynchronizedLambda1(private val module: VanMoofModule, private val authCmd: VanMoofBleWriteCommand, private val bikeType: VanMoofBikeProfile) : CharacteristicActionCallback {

    override fun onCharacteristicAction(bleActionType: Int, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        try {
            // A null characteristic throws here. The generic catch below reports it as
            // UNHANDLED_EXCEPTION.
            LogUtil.v(VanMoofModule.TAG, "AUTH write callback, status: $status, characteristic: ${characteristic!!.toString()}, bleActionType: $bleActionType")

            val setNotificationDataList = bikeType.setNotificationDataList
            // the auth command was written, so now enable the notifications
            module.currentCmdBundle.clearResponseTimeout()
            module.currentCmdBundle.activateResponseHandler(module.currentCmdBundle.command.settings.actionTimeoutMs)

            // The notification list comes from the bike profile captured at construction, and the
            // setup uses the command's action timeout.
            module.bleHandler.setNotifications(module.currentCmdBundle.bleDevice, setNotificationDataList, module.currentCmdBundle.command.settings.actionTimeoutMs, true, object : SetNotificationsCallback {
                override fun onSetNotification(actionType: Int, enabled: Boolean, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                    module.currentCmdBundle.clearResponseTimeout()
                    module.currentCmdBundle.activateResponseHandler(module.currentCmdBundle.command.settings.actionTimeoutMs)

                    // A callback reporting notifications as not enabled only restarts the timer.
                    if (enabled) {
                        // Sets the execute-callback flag and returns whether the auth action is
                        // now completely finished, in one call.
                        if (module.currentCmdBundle.defaultAuthAction.setActionExecuteCallbackReceivedAndCheckCompletelyFinished(true)) {
                            LogUtil.v(VanMoofModule.TAG, "all notifications received, isCompletelyFinished -> ON_CONNECTION_READY")
                            // Stops any polling started by an earlier callback before the
                            // connection is reported ready.
                            module.currentCmdBundle.stopNotificationSimulator()
                            module.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, module.currentCmdBundle.bleDevice)
                        } else {
                            LogUtil.v(VanMoofModule.TAG, "all notifications received, NOT completelyFinished yet (no notify data received yet), start polling fallback")
                            // poll the module state values until notify data arrives
                            module.currentCmdBundle.startNotificationSimulator(arrayListOf(bikeType.getNotificationFallback(100),
                                    bikeType.getNotificationFallback(101),
                                    bikeType.getNotificationFallback(102)),1000, 2000, 3)
                        }
                    }
                }
            })
        } catch (e: DeviceException) {
            // A DeviceException is passed on as is, and other exceptions are wrapped as
            // UNHANDLED_EXCEPTION.
            module.currentCmdBundle.finishProgress(e)
        } catch (e: Exception) {
            module.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
        }
    }
}
