/*
 * Singleton device-control module that runs each command's actions against the heater over BLE.
 * The scan starts with the device service UUID and its notify characteristics.
 * executeCurrentAction writes one BLE command per step and, when a reply is expected, arms the
 * bundle's response handler. An action is finished only when two signals have arrived: the write
 * callback (onCharacteristicAction) and a matching notification (onCharacteristicChanged), or a
 * flag set in advance for commands that get no reply. Whichever signal arrives second calls
 * switchToNextAction. All of these methods read their command, device, data and BLE device from
 * currentCmdBundle, so they assume a bundle is active.
 */
package com.renrivo.labs.extremelineheater

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleWriteCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterState.ElHeaterData

class ElHeaterModule private constructor(
    deviceControlApp: DeviceControlApp,
    appSettings: ElHeaterAppSettings,
    defaultCommandSettings: DeviceCommandSettings
) : DeviceControlModule(ModuleType.ExtremeLineHeater, deviceControlApp, appSettings, defaultCommandSettings)
{
    private val TAG = BaseUtil.createTag(ElHeaterModule::class.java)

    /**
     * No action needs online authorization by default; each call returns a new empty list.
     */
    override fun getDefaultOnlineAuthorizationActions(): MutableList<Int> {
        return arrayListOf()
    }

    init {
        // Runs once per created module, and getInstance creates only one module through the
        // private constructor.
        BaseUtil.rebuildPrettyGson()

        LogUtil.d(TAG, "ElHeaterModule initialized")

    }

    override fun destroy() {
        super.destroy()
    }

    override fun onConnectionStateChanged(deviceProgress: DeviceProgress) {
        super.onConnectionStateChanged(deviceProgress)

        // After the base class has handled the change, only CONNECTED does more: it reports
        // ON_CONNECTION_READY for the bundle's BLE device. Every other state is left to the base
        // class.
        when(deviceProgress.device.connectionState){
            DeviceConnectionState.CONNECTED -> this.onBleConnectionUpdate(
                ProgressType.ON_CONNECTION_READY, currentCmdBundle.bleDevice
            )
            else -> {}
        }
    }

    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {
    }

    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean {
        // no verification necessary here ...
        return true
    }

    override fun verifyScanRecord(
        device: BluetoothDevice?,
        scanRecordObj: ScanRecord?,
        scanRecord: ByteArray?
    ): Boolean {
        // Accepts every scan record without inspecting it.
        return true
    }

    override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, e: DeviceException?) {
    }

    override fun isSupportedActionType(actionType: Int?): Boolean {
        // A null action type is unsupported. Otherwise the result is ElHeaterActionType's
        // isSupported for that code.
        if(actionType == null) return false;

        return ElHeaterActionType(actionType).isSupported
    }

    override fun onAddedScanResult(device: Device?) {
    }

    override fun getEmptyDeviceData(): DeviceData {
        // Returns a new ElHeaterData on each call; onCharacteristicChanged later casts device.data
        // to this type.
        return ElHeaterData()
    }

    override fun onProgressChanged(progressType: ProgressType?, deviceException: DeviceException?) {
        when(progressType){
            ProgressType.ON_DEVICE_FOUND -> {
                val command = currentCmdBundle.command
                // Scan-record data is parsed into the found device's data only when the command
                // searches for a single device. In a multi-device search nothing is updated here.
                if(!command.isMultipleDeviceSearch){
                    val device = currentCmdBundle.device
                    device.data.updateByScanRecord(
                        device.scanRecord,
                        device.scanRecordObj,
                        device.mac
                    )
                }
            }
            else -> {}
        }
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction): List<Int> {

        val actionType = ElHeaterActionType(deviceAction.type)
        // Delegates to ElHeaterActionType, passing 0 as the second argument.
        return actionType.getNecessaryBleCommandIds(deviceAction, 0)
    }

    override fun onCharacteristicChanged(
        hwBleDevice: BleDevice?,
        readCharacteristic: BluetoothGattCharacteristic,
        rawData: ByteArray
    ) {
        try{

            // An empty notification returns at once, leaving both the data and the action state
            // untouched.
            if(rawData.isEmpty()) return

            // Builds a ParcelUuid from the characteristic UUID's string form, which is the type
            // ElHeaterBleReadCommand takes.
            val characteristicUuid = ParcelUuid.fromString(readCharacteristic.uuid.toString())
            val bleCommand = ElHeaterBleReadCommand(characteristicUuid, rawData)

            val device = currentCmdBundle.device
            // The cast assumes the data came from getEmptyDeviceData. Any other type throws
            // ClassCastException, which the generic catch below reports as UNHANDLED_EXCEPTION.
            val data = device.data as ElHeaterData
            val runTimeDataChanged = data.update(bleCommand)

            // ON_DATA_CHANGED is sent only when update reports a change, so a repeat of identical
            // data produces no event.
            if(runTimeDataChanged){
                val currentProgress =
                    currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null)

                super.onDataChanged(currentProgress)
            }

            val command1 = currentCmdBundle.command

            // A notification that arrives with no current action still updates the data, but
            // handling stops here.
            val currentAction = command1.currentAction ?: return

            val actionType1 = ElHeaterActionType(currentAction.type)
            // When the notification carries the data the current action expects, the response side
            // of the action counts as received. Combined with the write callback, this can
            // complete the action.
            if(data.checkIfExpectedDataWasSet(currentAction, actionType1, bleCommand)){
                currentAction.setActionResponseReceived(true, false)
                currentAction.isExpectedDataWasSet = true
                LogUtil.v(TAG, "expected data was set!")
            }

            // Example: if the write callback already ran, its flag is set, this check passes and
            // the action advances. If the notification arrives first, only the log runs and
            // onCharacteristicAction advances later.
            if(currentAction.isCompletelyFinished){
                //action on success will be finished
                LogUtil.d(TAG, "ElHeater, response received, action completely finished, switchToNextAction...")
                currentCmdBundle.switchToNextAction()
            }else{
                //action not yet complete, wait for response and/or action execute response...
                LogUtil.d(TAG, "ElHeater, response received, but not totally finaihed yet.")
            }

        }catch (e: DeviceException){
            // A DeviceException ends the progress unchanged. Any other exception is wrapped as
            // UNHANDLED_EXCEPTION, so a failure here always finishes the bundle.
            currentCmdBundle.finishProgress(e)
        }catch (e: Exception){
            currentCmdBundle.finishProgress(DeviceException(
                ProgressErrorType.UNHANDLED_EXCEPTION,
                "unhandled exception in onCharacteristicChanged", e))
        }
    }

    override fun startBleScan(command: DeviceCommand) {
        // Passes the device service UUID, true, and the notify characteristics to the handler's
        // scan.
        bleHandler.startScan(command.settings,
            ElHeaterBleCommand.serviceUuidDevice,
            true,
            ElHeaterBleReadCommand.notifyCharacteristics)
    }

    /**
     * execute the current BLE action of the device by writing its command
     *
     * @param currentAction
     * @throws DeviceException
     */
    override fun executeCurrentAction(currentAction: DeviceAction) {
        val command = currentCmdBundle.command

        val actionType = ElHeaterActionType(currentAction.type)

        // A negative id means this action has nothing to write. The action is skipped and the
        // bundle moves on, so no write or timeout is set up.
        val bleCommandId = currentAction.getCurrentBleCommandId(this)
        if(bleCommandId < 0){
            currentCmdBundle.switchToNextAction()
            return
        }

        val bleCommand =
            ElHeaterBleWriteCommand.getWriteCommand(currentAction, actionType);

        // Completion flags are cleared before the write. Otherwise flags left from an earlier run
        // of this action, such as after onRetryAction, could mark it finished too soon.
        currentAction.resetFinished()
        currentAction.isExpectedDataWasSet = false

        //determine if the bleCommand needs a response
        if(actionType.responseExpected(currentAction, bleCommandId)){
            //executing this command expects:
            // - on success: a response (onCharacteristicChanged) AND an action execute callback (onCharacteristicAction)
            // - on failure: a response error OR an action execute error
            currentCmdBundle.activateResponseHandler(command.settings.actionTimeoutMs)
        }else{
            //executing this action has no response:
            // - just wait for the action execute callback (onCharacteristicAction)
            currentAction.setActionResponseReceived(true,false)
            currentAction.isExpectedDataWasSet = true
        }

        // Sends the command. The callback below sets the write-completion flag, which is checked
        // together with the response flags set above.
        executeAction(
            1,
            currentCmdBundle.bleDevice,
            bleCommand,
            object : CharacteristicActionCallback{
                override fun onCharacteristicAction(
                    status: Int,
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?,
                    newState: Int
                ) {
                    try{

                        // Only the first BLE command of an action (index 0) reports
                        // ON_ACTION_SENT, so an action with several commands sends this progress
                        // once.
                        if(currentAction.currentBleCommandIndex == 0){
                            //this progress indicates to the user, that the
                            //action could successfully be sent to the device...
                            currentCmdBundle.progressCallback(
                                ProgressType.ON_ACTION_SENT, null
                            )
                        }

                        currentAction.isActionExecuteCallbackReceived = true

                        // If the notification already set the response flags, or the command
                        // expects no reply, this callback is the second signal and advances the
                        // action.
                        if(currentAction.isCompletelyFinished){
                            //if the action responseReceived is also already received, action can be considered
                            //as completely finished

                            LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action")
                            currentCmdBundle.switchToNextAction()
                        }else{
                            //action not yet complete, wait for response or action execute...
                            LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet")
                        }

                    }catch (e: DeviceException){
                        // Same rule as in onCharacteristicChanged: a DeviceException is passed on
                        // as is, and any other exception becomes UNHANDLED_EXCEPTION.
                        currentCmdBundle.finishProgress(e)
                    }catch (e: Exception){
                        currentCmdBundle.finishProgress(DeviceException(
                            ProgressErrorType.UNHANDLED_EXCEPTION, e
                        ))
                    }
                }
            }
        )
    }

    override fun onRetryAction(currentAction: DeviceAction?) {
        //no means to retry an action, start the command from the beginning:
        currentCmdBundle.command.setFirstAction()
        // Restarts at the first action, so actions that already completed are sent again.
        currentCmdBundle.executeCurrentAction()
    }

    private fun executeAction(
        bleActionType: Int, device: BleDevice?,
        command: ElHeaterBleCommand,
        characteristicActionCallback: CharacteristicActionCallback): Boolean {
        // Adds the device service UUID and the current command's action timeout to the call and
        // returns the handler's result. executeCurrentAction does not check that result.
        return bleHandler.executeAction(
            bleActionType,
            device,
            ElHeaterBleCommand.serviceUuidDevice,
            command.characteristicUuid,
            command.data,
            currentCmdBundle.command.settings.actionTimeoutMs,
            characteristicActionCallback
        )
    }

    companion object{

        private var instance: ElHeaterModule? = null

        /**
         * Synchronized so that concurrent first calls build only one module. The first call's
         * arguments create it, and later calls return that module and ignore their own arguments.
         */
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp,
            appSettings: ElHeaterAppSettings,
            defaultCommandSettings: DeviceCommandSettings
        ): ElHeaterModule{
            if(instance == null){
                instance = ElHeaterModule(
                    deviceControlApp,
                    appSettings,
                    defaultCommandSettings
                )
            }
            return instance!!
        }
    }
}
