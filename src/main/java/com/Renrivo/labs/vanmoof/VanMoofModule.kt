/*
 * Adapts a shared device-control framework to a bike reached over BLE. It scans with the bike
 * profile's filters, reads a challenge code after connecting and writes an auth command built from
 * that code. It treats the connection as ready once notifications have filled unlocked, lightMode
 * and powerLevel and the auth write's callback has also been recorded. Incoming notifications are
 * parsed into a VanMoofBleResponse, merged into the current device's VanMoofData by the profile,
 * and used to move the current command to its next action. Before actions that need it, a
 * module-state read and possibly a wake-up action are inserted ahead of the current action, and
 * write actions refresh the challenge code first. Shared state lives in currentCmdBundle (command,
 * device data, default auth action), guarded by two lock objects, and the single instance comes
 * from getInstance.
 */
package com.renrivo.labs.vanmoof

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback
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
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleCommand
import com.renrivo.labs.vanmoof.VanMoofProfiles.ElectrifiedSX3
import com.renrivo.labs.vanmoof.VanMoofProfiles.VanMoofBikeProfile
import com.renrivo.labs.vanmoof.VanMoofResponse.OnChallengeCodeRefreshed
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

/**
 * The constructor is private, so the only way to obtain an instance is the companion's
 * getInstance.
 */
class VanMoofModule private constructor( // VanMoofModule is a singleton object
    deviceControlApp: DeviceControlApp,
    appSettings: VanMoofAppSettings?,
    defaultCommandSettings: DeviceCommandSettings?
) : DeviceControlModule(ModuleType.VanMoof, deviceControlApp, appSettings, defaultCommandSettings) {

    /**
     * Bike profile used for everything bike-specific here: scan filters, MTU size, the
     * challenge-code command, write commands and parsing responses into device data through
     * updateBikeData.
     */
    internal var bikeType = ElectrifiedSX3()
    /**
     * Lock held while the auth action is marked executed in sendAuthCommandToBike and while that
     * flag is checked on disconnect, so the disconnect check never sees the flag mid-update.
     */
    private val syncBleAuth = Any()
    /**
     * Lock that serializes onCharacteristicChanged, so one notification's data update and action
     * switch complete before the next begins.
     */
    private val syncConnectionChanges = Any()

    /**
     * init VanMoofUtil
     */
    init {
        // Runs when the single instance is built, so the Gson adapters are registered before any
        // response is parsed.
        VanMoofUtil.registerGsonTypeAdapters()
        LogUtil.v(TAG, "VanMoofModule initialized")
    }



    // BEGIN NECESSARY OVERRIDE METHODS:
    override fun getDefaultOnlineAuthorizationActions(): List<Int> {
        // No action of this module requires online authorization, so the list is empty.
        return ArrayList()
    }

    override fun isSupportedActionType(actionType: Int): Boolean {
        // Whether an action type is supported is decided by wrapping the raw int in
        // VanMoofActionType.
        val type = VanMoofActionType(actionType)
        return type.isSupported
    }

    override fun getEmptyDeviceData(): DeviceData {
        // Device data must be VanMoofData, because currentVanMoofData and updateData cast
        // device.data to this type.
        return VanMoofData()
    }

    override fun verifyDeviceFound(bleDevice: BleDevice): Boolean {
        // Every scanned device is accepted; narrowing the results is left to the profile's scan
        // filter list passed in startBleScan.
        return true
    }

    override fun destroy() {
        super.destroy()
    }

    override fun startBleScan(command: DeviceCommand?) {
        val scanFilterList = bikeType.bleScanFilterList
        // Resets the auth flags before scanning, so executed or finished state from an earlier
        // connection is not counted for the new one.
        currentCmdBundle.defaultAuthAction.resetFinished()
        bleHandler.startScan(command?.settings, scanFilterList, bikeType.requestMtuSize, true)
    }

    /**
     * on connect the challenge code is read and the bike is authenticated,
     * on disconnect a started but unfinished authentication fails the command
     */
    override fun onConnectionStateChanged(deviceProgress: DeviceProgress?) {
        // The base class handles the state change first, then the auth steps below run on top of
        // it.
        super.onConnectionStateChanged(deviceProgress)

        when (deviceProgress?.device?.connectionState) {
            DeviceConnectionState.CONNECTED -> {
                try {
                    LogUtil.v(TAG, "connected, read challenge code...")
                    // Passing true forces a BLE read of the challenge code, and the auth write is
                    // sent only from the callback, so it always uses a freshly read code.
                    refreshChallengeCode(true, object : OnChallengeCodeRefreshed {

                        /**
                         * code was refreshed, the command can continue with default authentication
                         */
                        override fun onCodeRefreshed(challengeCode: ByteArray) {
                            // The code argument is not used; sendAuthCommandToBike reads
                            // currentChallengeCode itself, which updateData has just stored.
                            sendAuthCommandToBike(bikeType, currentCmdBundle.command)
                        }
                    })
                } catch (ex: DeviceException) {
                    // Any failure while starting auth ends the progress of the whole current
                    // command.
                    currentCmdBundle.finishProgress(ex)
                } catch (ex: Exception) {
                    currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                }
            }
            DeviceConnectionState.DISCONNECTED -> {
                try {
                    synchronized(syncBleAuth) {
                        // Only the case where auth was executed but not completely finished counts
                        // as a failure. If the link drops before the write started, or after auth
                        // finished, nothing happens. The flags are reset before throwing so the
                        // next connection starts clean, and the throw is caught below and turned
                        // into finishProgress.
                        if (currentCmdBundle.defaultAuthAction.isExecuted &&
                            !currentCmdBundle.defaultAuthAction.isCompletelyFinished
                        ) {
                            // auth was sent but never completed
                            currentCmdBundle.defaultAuthAction.resetFinished()
                            throw DeviceException(
                                ProgressErrorType.BLE_AUTH_FAILED,
                                "ble auth failed."
                            )
                        }
                    }
                } catch (ex: DeviceException) {
                    currentCmdBundle.finishProgress(ex)
                } catch (ex: Exception) {
                    currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                }
            }
            else -> {}
        }
    }

    override fun onProgressChanged(progressType: ProgressType?, deviceException: DeviceException?) {
        when (progressType) {
            ProgressType.ON_DEVICE_FOUND -> {
                // For a single-device search, the found device's data is filled from its
                // advertising scan record, so values are available before any connection.
                if (!currentCmdBundle.command.isMultipleDeviceSearch) {
                    val currentDevice = currentCmdBundle.device
                    currentDevice.data.updateByScanRecord(currentDevice.scanRecord, currentDevice.scanRecordObj, currentDevice.mac)
                }
            }
            else -> {}
        }
    }


    /**
     * retry the current action
     */
    override fun onRetryAction(currentAction: DeviceAction?) {
        // A retry simply runs the current action again through the bundle, which re-enters
        // executeCurrentAction; no retry count is kept here.
        currentCmdBundle.executeCurrentAction()
    }


    override fun onNewCommandEnqueued(cmdBundle: DeviceCommandBundle?) {
        cmdBundle?.let { bundle ->
            val orderCommand: DeviceCommand = bundle.command

            // A booked device id is turned into a name with its colons removed, for example
            // AA:BB:CC becomes AABBCC, and the search then matches by device-name prefix.
            if (orderCommand.booking.hasDeviceId()) {
                val booking = orderCommand.booking
                booking.deviceName = booking.deviceId?.replace(":", "")
                booking.deviceId = null
                val currentDevice: Device = bundle.currentDevice
                currentDevice.name = booking.deviceName
                currentDevice.mac = booking.deviceId
                booking.isUseDeviceNamePrefix = true
            }
        }
    }



    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?): List<Int> {
        // Without an action there are no BLE commands to require; otherwise the list comes from
        // the action type.
        if (deviceAction == null) {
            return ArrayList()
        }
        return VanMoofActionType(deviceAction.type).getNecessaryBleCommandIds(deviceAction, 0)
    }
    // END NECESSARY OVERRIDE METHODS:



    /**
     * synchronized, so notifications arriving on different threads are handled one after another
     */
    override fun onCharacteristicChanged(
        bleDevice: BleDevice,
        readCharacteristic: BluetoothGattCharacteristic,
        rawData: ByteArray
    ) {
        try {
            synchronized(syncConnectionChanges) {
                // The UUID is converted to a ParcelUuid because responses and commands compare
                // characteristics in that form.
                val characteristicUuid = ParcelUuid.fromString(readCharacteristic.uuid.toString())

                // log the received data
                LogUtil.v(
                    TAG, "onCharacteristicChanged", LogUtil.createLogData(
                        "\n-----------onCharacteristicChanged--------------\n" +
                                "read characteristic: " + readCharacteristic.uuid.toString() + "\n" +
                                "(hex): " + BaseUtil.byteArrayToHex(rawData) +
                                "\n--------------------------------"
                    )
                )
                // The last argument takes the place that refreshChallengeCode fills with the
                // command's useEncryption flag; notifications always pass true here.
                val vanMoofBleResponse = VanMoofBleResponse(
                    characteristicUuid,
                    rawData,
                    currentCmdBundle.command,
                    true
                )

                // Returns false for an empty or missing decrypted payload. Otherwise it returns
                // what the profile reports, so ON_DATA_CHANGED fires only when stored values
                // actually changed.
                val hasChanged = updateData(bikeType, vanMoofBleResponse)
                if (hasChanged) {
                    super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null))
                    // otherwise no need to trigger ON_DATA_CHANGED because data is same
                }

                // Notifications are matched against the current action only after auth is
                // completely finished; before that they serve only the auth check below.
                if (currentCmdBundle.defaultAuthAction.isCompletelyFinished) {
                    // auth is done, check whether this is the response the current action waits for
                    if (vanMoofBleResponse.isFinishingAction(
                            currentCmdBundle.command.currentAction,
                            currentVanMoofData
                        )
                    ) {
                        LogUtil.v(
                            TAG,
                            "expected response received (actionType: " + currentCmdBundle.command.currentAction.type.toString() + ", actionValue: " + currentCmdBundle.command.currentAction.value + "), switchToNextAction()..."
                        )
                        // The response matched the action's expected result, so the command moves
                        // on.
                        currentCmdBundle.switchToNextAction()
                    }
                } else { // auth not finished yet
                    // auth is ok once unlocked, lightMode and powerLevel are received (!= null)
                    val vanMoofData = currentVanMoofData
                    LogUtil.v(
                        TAG,
                        "check characteristic for auth..., unlocked: " + vanMoofData.unlocked + "\nlightMode: " + vanMoofData.lightMode + "\npowerLevel: " + vanMoofData.powerLevel
                    )
                    // All three values must be present. For example, if unlocked and lightMode
                    // have arrived but powerLevel is still null, nothing happens, and the next
                    // notification repeats the check.
                    if (vanMoofData.unlocked != null && vanMoofData.lightMode != null && vanMoofData.powerLevel != null) {
                        vanMoofData.bleAuthOk = true

                        // Clears the response timeout that sendAuthCommandToBike started before
                        // the auth write.
                        currentCmdBundle.clearResponseTimeout() // stops the responseTimeout if any is running

                        // Records that the auth notifications arrived. Per the log below, it
                        // returns false while the write callback is still missing, so readiness
                        // waits for both.
                        if (currentCmdBundle.defaultAuthAction.setActionResponseReceivedAndCheckCompletelyFinished(true, false)) {
                            LogUtil.v(TAG, "AUTH completely finished, connection is ready!")

                            currentCmdBundle.stopNotificationSimulator()

                            // This is the only place that reports the connection as ready to the
                            // framework.
                            onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice)
                        } else {
                            LogUtil.v(
                                TAG,
                                "all auth notification received successfully, but writeCallback not received yet..."
                            )
                        }
                    }
                }
            }
        } catch (ex: DeviceException) {
            // Any failure while handling a notification ends the current command's progress.
            currentCmdBundle.finishProgress(ex)
        } catch (ex: Exception) {
            currentCmdBundle.finishProgress(
                DeviceException(
                    ProgressErrorType.UNHANDLED_EXCEPTION,
                    "unhandled exception in onCharacteristicChanged",
                    ex
                )
            )
        }
    }



    /**
     * executes the current action, waking the bike up first when the action needs it
     */
    override fun executeCurrentAction(currentAction: DeviceAction) {
        val command = currentCmdBundle.command
        val type = VanMoofActionType(currentAction.type)

        if (command == null) {
            return
        }

        // Type 300 is the type sendAuthCommandToBike uses to build the auth write, and that write
        // is sent on connect. An action of this type in the queue is therefore skipped here.
        if (currentAction.type == 300) {
            currentCmdBundle.switchToNextAction()
        } else {
            // only write actions need a fresh challenge code
            val isWriteAction = !type.isReadAction(currentAction)
            // Wake-up flow: the first pass inserts a module-state read and returns. When the
            // original action comes back, a moduleState of 0x00 lets it continue; otherwise a
            // wake-up action is inserted once. If the wake-up already ran, the action proceeds
            // anyway. wasActionAlreadyExecutedByValue keeps each helper action to one insertion
            // per command, which prevents an endless loop.
            if (type.isWakeUpRequired(currentAction)) {
                // read bike state
                if (!command.wasActionAlreadyExecutedByValue(VanMoofUtil.readModuleStateAction)) {
                    LogUtil.v(TAG, "execute check WakeUpBikeAction()")
                    executeCheckBikeWakedUpAction()
                    return
                } else {
                    val vmData = currentVanMoofData
                    if (vmData.moduleState != null && vmData.moduleState == 0x00) { // is bike waked up?
                        LogUtil.v(TAG, "bike is already waked up")
                    } else { // no, execute WakeUpAction

                        if (!command.wasActionAlreadyExecutedByValue(VanMoofUtil.wakeUpAction)) { // was wakeUp already executed
                            LogUtil.v(TAG, "WAKE UP bike")
                            // insert in front (before currentAction)
                            executeWakeUpBikeAction()
                            return
                        } else {
                            LogUtil.w(TAG, "wake up bike failed, continue with actions (fallback)")
                        }
                    }
                }
            }

            // The closure gets the module, a 1 or 0 flag for write or read, the command, the
            // action and its type, and it runs once the code is available.
            refreshChallengeCode(
                isWriteAction,
                VanMoofModuleExecuteCurrentActionClosure(this, if (isWriteAction) 1 else 0, command, currentAction, type)
            )
        }
    }



    // BEGIN VAN MOOF SPECIFIC METHODS:
    private fun refreshChallengeCode(doRefresh: Boolean, callback: OnChallengeCodeRefreshed) {
        // Without a refresh, the callback runs at once with the stored code and no BLE traffic.
        if (!doRefresh) {
            LogUtil.v(TAG, "refreshChallengeCode not necessary")
            callback.onCodeRefreshed(currentChallengeCode) // return local value, no need to refresh
        } else {
            LogUtil.v(TAG, "refreshChallengeCode...")

            val challengeCodeCommand = bikeType.getChallengeCodeCommand()

            // The refresh callback fires only from the BLE read callback, and only if the
            // characteristic matches the challenge-code command. Otherwise a warning is logged and
            // the callback passed in is never called.
            executeAction(currentCmdBundle.bleDevice, challengeCodeCommand, object : CharacteristicActionCallback {
                override fun onCharacteristicAction(
                    type: Int,
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    try {
                        LogUtil.v(TAG, "read challenge code response, uuid: " + characteristic.toString() + ", value: " + BaseUtil.byteArrayToHex(characteristic.value))

                        val characteristicUuid = ParcelUuid.fromString(characteristic.uuid.toString())
                        if (challengeCodeCommand.isSameCharacteristic(characteristicUuid)) {
                            val updateData = VanMoofBleResponse(
                                characteristicUuid,
                                characteristic.value,
                                currentCmdBundle.command,
                                challengeCodeCommand.useEncryption
                            )

                            // Stores the new code in the device data, where currentChallengeCode
                            // reads it back on the next line.
                            updateData(bikeType, updateData)
                            LogUtil.v(TAG, "challengeCode refreshed: " + BaseUtil.byteArrayToHex(currentChallengeCode))
                            callback.onCodeRefreshed(currentChallengeCode)
                        } else {
                            LogUtil.w(TAG, "read characteristic uuid is unknown, uuid: " + characteristicUuid.uuid.toString())
                        }
                    } catch (ex: DeviceException) {
                        currentCmdBundle.finishProgress(ex)
                    } catch (ex: Exception) {
                        currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                    }
                }
            })
        }
    }

    /**
     * The next-command, scan-result and command-finished hooks need no module-specific handling
     * and are left empty.
     */
    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {
    }

    override fun onAddedScanResult(device: Device?) {
    }

    override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, e: DeviceException?) {
    }

    internal fun updateData(bikeProfile: VanMoofBikeProfile, bleResponse: VanMoofBleResponse): Boolean {
        // A null or empty decrypted payload returns false without calling the profile, so nothing
        // in the device data changes.
        return if (bleResponse.decryptedData == null || bleResponse.decryptedData!!.isEmpty()) {
            // nothing to update
            false
        } else {
            val sVanMoofData = currentCmdBundle.device.data as VanMoofData
            bikeProfile.updateBikeData(sVanMoofData, bleResponse)
        }
    }

    internal val currentChallengeCode: ByteArray
        get() = currentVanMoofData.challengeCode

    private fun executeAction(
        device: BleDevice, command: VanMoofBleCommand, characteristicActionCallback: CharacteristicActionCallback
    ): Boolean {
        // Overload for callers that need no BLE error callback.
        return executeAction(device, command, characteristicActionCallback, null)
    }

    internal fun executeAction(
        device: BleDevice,
        command: VanMoofBleCommand,
        characteristicActionCallback: CharacteristicActionCallback,
        bleErrorCallback: BleErrorCallback?
    ): Boolean {
        // A command without encrypted data sends an empty byte array, and the timeout comes from
        // the current command's settings.
        return bleHandler.executeAction(
            command.bleActionType, device, command.serviceUuid, command.characteristicUuid,
            command.encryptedData ?: ByteArray(0), currentCmdBundle.command.settings.getActionTimeoutMs(), characteristicActionCallback, bleErrorCallback
        )
    }

    private fun sendAuthCommandToBike(bikeProfile: VanMoofBikeProfile, deviceCommand: DeviceCommand) {
        try {
            // The flags are reset first, so a disconnect before the write starts is not taken for
            // a failed auth.
            currentCmdBundle.defaultAuthAction.resetFinished()
            // The auth write is built from DeviceAction(300, 1) and the challenge code read just
            // before.
            val writeCommand = bikeProfile.getWriteCommand(
                deviceCommand, DeviceAction(300, 1),
                currentChallengeCode
            )

            // start the response timeout
            currentCmdBundle.activateResponseHandler(currentCmdBundle.command.settings.getActionTimeoutMs())

            LogUtil.v(TAG, "sendAuthCommandToBike...")
            // The auth action is marked executed only if executeAction returned true. The
            // disconnect check in onConnectionStateChanged relies on this flag under the same
            // lock.
            synchronized(syncBleAuth) {
                // mark the auth action as executed once the write was started
                if (executeAction(
                        currentCmdBundle.bleDevice,
                        writeCommand,
                        VanMoofModuleSendAuthCommandToBikeInlinedSynchronizedLambda1(this, writeCommand, bikeProfile)
                    )
                ) {
                    currentCmdBundle.defaultAuthAction.setIsExecuted()
                }
            }
        } catch (ex: DeviceException) {
            currentCmdBundle.finishProgress(ex)
        } catch (ex: Exception) {
            currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
        }
    }

    private fun executeCheckBikeWakedUpAction() {
        // The read is inserted before the current action and run immediately, so the original
        // action stays queued right after it and runs again when the command advances.
        currentCmdBundle.command.insertBeforeCurrentAction(
            DeviceAction(
                VanMoofUtil.readModuleStateAction.type,
                VanMoofUtil.readModuleStateAction.value
            )
        )
        currentCmdBundle.executeCurrentAction()
    }

    private fun executeWakeUpBikeAction() {
        // Same pattern as the module-state read: the wake-up runs now, and the original action
        // follows it.
        currentCmdBundle.command.insertBeforeCurrentAction(
            DeviceAction(
                VanMoofUtil.wakeUpAction.type,
                VanMoofUtil.wakeUpAction.value
            )
        )
        currentCmdBundle.executeCurrentAction()
    }

    private val currentVanMoofData: VanMoofData
        get() = currentCmdBundle.device.data as VanMoofData
    // END VAN MOOF SPECIFIC METHODS



    // BEGIN STATIC MODULE PART (NON MODULE SPECIFIC)
    companion object {

        internal val TAG = BaseUtil.createTag(VanMoofModule::class.java)

        val versionName: String
            get() = "0.1.3"

        val versionCode: Int
            get() = 13

        /**
         * Holds the single instance created by getInstance.
         */
        private var vanMoofModule: VanMoofModule? = null

        /**
         * Synchronized, so concurrent first calls create only one instance. Later calls ignore
         * their arguments and return the existing instance, which is never null after the first
         * call.
         */
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp,
            appSettings: VanMoofAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?
        ): VanMoofModule? {
            if (vanMoofModule == null) {
                vanMoofModule = VanMoofModule(deviceControlApp, appSettings, defaultCommandSettings)
            }
            return vanMoofModule
        }
    }
    // END STATIC MODULE PART
}
