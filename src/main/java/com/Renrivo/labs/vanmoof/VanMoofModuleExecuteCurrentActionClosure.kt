/*
 * Runs one action of a command once the challenge code has been refreshed. It builds a write or
 * read BLE command for the current action from the module's bike profile, then either arms a
 * response handler or marks the response as already received, and executes the command. The
 * success callback moves the shared command bundle to the next action when the step is complete.
 * If a write finishes before its notify arrives, it starts a polling fallback instead. A matching
 * read response is passed to module.updateData. The error callback retries data errors while
 * retries remain and skips a failing module-state action unless it is the last one. Any other
 * error is reported through module.onError.
 */
package com.renrivo.labs.vanmoof

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ActionTimeoutCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.OnChallengeCodeRefreshed
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse

/**
 * Captures everything one action needs so that it can run later as the refresh callback.
 * vanMoofActionType decides whether a response is awaited.
 */
class VanMoofModuleExecuteCurrentActionClosure internal constructor(private val module: VanMoofModule, private val bleActionType: Int, private val command: DeviceCommand, private val currentAction: DeviceAction, private val vanMoofActionType: VanMoofActionType) : OnChallengeCodeRefreshed {

    /**
     * The write command is built with module.currentChallengeCode. Both branches cast the
     * profile's result to VanMoofBleCommand, which throws if another type is returned.
     */
    override fun onCodeRefreshed(challengeCode: ByteArray?) {
        // ble action type 1 = write, otherwise read
        val writeCommand = if (bleActionType == 1) {
            module.bikeType.getWriteCommand(command, currentAction, module.currentChallengeCode) as VanMoofBleCommand
        } else {
            module.bikeType.getReadCommand(currentAction) as VanMoofBleCommand
        }

        // Clears the action's finished state before this attempt, so the completion checks in the
        // callbacks below reflect only this execution.
        currentAction.resetFinished()

        // Computed once and captured by the callback below, so both the arming step and the
        // completion step use the same decision.
        val responseExpected = vanMoofActionType.responseExpected(currentAction, 0)
        if (responseExpected) {
            // action type 105 is the module state action
            if (currentAction.type != 105 || command.isLastAction()) {
                // Other actions, and a module-state action that ends the command, use the
                // command's configured action timeout.
                module.currentCmdBundle.activateResponseHandler(command.settings.actionTimeoutMs)
            } else {
                // A module-state action that is not last gets a fixed 5000 ms timeout, whose
                // callback skips ahead instead of failing the whole command.
                module.currentCmdBundle.activateResponseHandler(5000, object : ActionTimeoutCallback {
                    override fun onActionTimeout() {
                        // the module state action has timed out, skip to the next one
                        module.currentCmdBundle.switchToNextAction()
                    }
                })
            }
        } else {
            // With no response expected, the response is marked received up front, so the execute
            // callback alone completes the action.
            currentAction.setActionResponseReceived(true, false)
        }

        module.executeAction(module.currentCmdBundle.bleDevice, writeCommand, object : CharacteristicActionCallback {
            override fun onCharacteristicAction(actionType: Int, gatt: BluetoothGatt?, actionCharacteristic: BluetoothGattCharacteristic?, status: Int) {
                try {
                    LogUtil.v(VanMoofModule.TAG, "onCharacteristicAction", LogUtil.createLogData("type: ${BleUtil.getBleActionTypeName(actionType)}, characteristic: ${actionCharacteristic?.uuid}, value: ${BaseUtil.byteArrayToHex(actionCharacteristic?.value)}"))

                    // ON_ACTION_SENT is reported only for the first BLE command of the action, so
                    // an action with several commands reports it once.
                    if (currentAction.currentBleCommandIndex == 0) {
                        module.currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                    }

                    // Set before the checks below, so isCompletelyFinished sees this callback as
                    // received.
                    currentAction.isActionExecuteCallbackReceived = true

                    if (!responseExpected) {
                        module.currentCmdBundle.switchToNextAction()
                    } else if (actionType == 1) {
                        // If the notify has already arrived, the action is done. Otherwise polling
                        // starts with the profile's fallback for this action type.
                        if (currentAction.isCompletelyFinished()) {
                            LogUtil.v(VanMoofModule.TAG, "vanMoof, onCharacteristicAction() received, action completely finished, switchToNextAction...")
                            module.currentCmdBundle.switchToNextAction()
                        } else {
                            LogUtil.v(VanMoofModule.TAG, "vanMoof, onCharacteristicAction() received, but notify not received yet.")
                            // poll as a fallback until the notify arrives
                            module.currentCmdBundle.startNotificationSimulator(arrayListOf(module.bikeType.getNotificationFallback(currentAction.type)), 1000, 1500, 3)
                        }
                    } else if (actionType == 0) {
                        // Wraps the characteristic value with the command and the command's
                        // encryption flag, so updateData can decode it.
                        val vanMoofBleResponse = VanMoofBleResponse(ParcelUuid(actionCharacteristic?.uuid), actionCharacteristic?.value, command, writeCommand.useEncryption)
                        // Only a response from the command's own characteristic completes the
                        // action. Any other is logged and ignored, leaving the armed response
                        // handler pending.
                        if (vanMoofBleResponse.isSameCharacteristic(writeCommand.characteristicUuid.toString())) {
                            currentAction.setActionResponseReceived(true, false)
                            module.updateData(module.bikeType, vanMoofBleResponse)

                            LogUtil.v(VanMoofModule.TAG, "read characteristic DONE, switchToNextAction...")
                            module.currentCmdBundle.switchToNextAction()
                        } else {
                            LogUtil.v(VanMoofModule.TAG, "read characteristic not fits to actionType", LogUtil.createLogData("uuid: $actionCharacteristic, actionType: ${currentAction.type}"))
                        }
                    }
                } catch (e: DeviceException) {
                    // Both catches end the bundle's progress. A DeviceException is passed on as
                    // is, and anything else is wrapped as UNHANDLED_EXCEPTION.
                    module.currentCmdBundle.finishProgress(e)
                } catch (e: Exception) {
                    module.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
                }
            }
        }, object : BleErrorCallback {
            override fun onBleError(type: BleErrorType?, message: String?, e: Exception?) {
                // Only read and send data errors are considered for a retry. Other types, such as
                // connection errors, fall straight through to the checks below.
                if (type == BleErrorType.BLE_READ_DATA_ERROR || type == BleErrorType.BLE_SEND_DATA_ERROR) { //not connect or disconnect errors..
                    // Set even when no retry is possible. The module-state branch below clears it
                    // again before skipping.
                    currentAction.isTryAgain = true
                    if (currentAction.isTryAgainPossible) {
                        LogUtil.w(VanMoofModule.TAG, "onBleError, type: $type, while executing action, TRY AGAIN, tryCount: ${currentAction.tryCount}")
                        module.currentCmdBundle.switchToNextAction()
                        // Returns so that a retried error is not also reported below.
                        return
                    } else {
                        LogUtil.w(VanMoofModule.TAG, "onBleError, type: $type, while executing action, TRY AGAIN NOT POSSIBLE, tryCount: ${currentAction.tryCount}")
                    }
                }

                // Example: a send error on action 105 with no retries left and more actions
                // pending is skipped, while the same error on the last action fails the command.
                if (currentAction.type == 105 && !command.isLastAction()) {
                    LogUtil.w(VanMoofModule.TAG, "onBleError, module-state action failed, force switch to next action")
                    currentAction.isTryAgain = false
                    module.currentCmdBundle.switchToNextAction()
                } else {
                    LogUtil.w(VanMoofModule.TAG, "onBleError, not a module state action --> command failed")
                    // ProgressErrorType.parse maps the BLE error type, which may be null, to a
                    // progress error.
                    module.onError(DeviceException(ProgressErrorType.parse(type), message, e))
                }
            }
        })

    }
}
