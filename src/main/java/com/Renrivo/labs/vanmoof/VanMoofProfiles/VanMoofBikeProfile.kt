/*
 * Serves as the base for bike profiles. A subclass supplies scan filters, connection settings,
 * notification setup and a concrete factory for each BLE read and write command, and this class
 * turns an action type code into the matching factory call. Writes go through getWriteCommand,
 * which builds the raw command and then pads it and applies the challenge code, encrypts, and
 * appends the key index, in that fixed order. Reads go through getReadCommand, which
 * getNotificationFallback also uses to find the service and characteristic. Both dispatchers throw
 * DeviceException with INVALID_PARAMETER for codes they don't handle.
 */
package com.renrivo.labs.vanmoof.VanMoofProfiles

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.NotificationFallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleReadCommand
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleWriteCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

/**
 * A bike profile consists of
 * - a set of actions to read/write data from/to the bike
 * - a Scan filter to find a compatible bike
 * - translations for the data received from the bike
 * - a callback to transfer received values back to the bike data storage.
 */
abstract class VanMoofBikeProfile {
    /**
     * None of these four properties is read inside this class; subclasses only supply them.
     */
    abstract val bleScanFilterList: List<BleScanFilter>
    abstract val passcodeLength: Int
    abstract val requestMtuSize: Int
    abstract val setNotificationDataList: List<SetNotificationData>

    /**
     * Per the class doc, this is the callback that moves a parsed response into the bike data
     * storage. The meaning of the Boolean result is left to the subclass.
     */
    abstract fun updateBikeData(data: VanMoofData, bleResponse: VanMoofBleResponse): Boolean

    // internal commands
    abstract fun getChallengeCodeCommand(): VanMoofBleReadCommand

    // command generation
    @Throws(DeviceException::class)
    fun getWriteCommand(
        deviceCommand: DeviceCommand, currentAction: DeviceAction, challengeCode: ByteArray?
    ): VanMoofBleWriteCommand {
        // An unsupported code throws here, before any finalizing step runs.
        val bleWriteCommand = getWriteCommandInner(deviceCommand, currentAction)

        // finalize command
        bleWriteCommand.fillUpTo16BytesAndUseChallengeCodeIfNecessary(challengeCode) // caution: before encryption!
        // Encryption works on the block already padded to 16 bytes with the challenge code
        // applied, so the step above must come first. Whether encryption happens at all depends on
        // deviceCommand.
        bleWriteCommand.encryptIfNecessary(deviceCommand)
        // The key index is added after encryption, so it stays outside the encrypted data.
        bleWriteCommand.appendKeyIndexToEncryptedDataIfNecessary(deviceCommand)

        // The same object the three steps were called on is returned, and their return values are
        // ignored.
        return bleWriteCommand
    }


    /**
     * Only write-capable codes are handled. For example, DISTANCE (202) throws "getWriteCommand,
     * invalid actiontype: 202".
     */
    private fun getWriteCommandInner(
        deviceCommand: DeviceCommand, currentAction: DeviceAction
    ): VanMoofBleWriteCommand {
        return when (currentAction.type) {
            // Authorization is the one write built from the whole DeviceCommand. Every other
            // branch passes only the action's int value.
            VanMoofActionType.BLE_AUTHORIZE -> this.getAuthorizeCommand(deviceCommand)
            // The value is passed on unchanged, and how it is encoded for the bike is up to the
            // subclass.
            VanMoofActionType.LOCK -> this.getChangeLockStateCommand(currentAction.value)
            VanMoofActionType.LIGHT_MODE -> this.getChangeLightModeCommand(currentAction.value)
            VanMoofActionType.POWER_LEVEL -> this.getChangePowerLevelCommand(currentAction.value)
            VanMoofActionType.ALARM_STATE -> this.getChangeAlarmStateCommand(currentAction.value)
            VanMoofActionType.ALARM_MODE -> this.getChangeAlarmModeCommand(currentAction.value)
            VanMoofActionType.MODULE_STATE -> this.getChangeModuleStateCommand(currentAction.value)
            else -> throw DeviceException(
                ProgressErrorType.INVALID_PARAMETER,
                "getWriteCommand, invalid actiontype: ${currentAction.type}"
            )
        }
    }

    /**
     * Subclasses build the authorization write from the command itself rather than from an int.
     */
    protected abstract fun getAuthorizeCommand(deviceCommand: DeviceCommand): VanMoofBleWriteCommand

    /**
     * Each setter receives currentAction.value exactly as the caller set it.
     */
    protected abstract fun getChangeLockStateCommand(lockState: Int): VanMoofBleWriteCommand
    protected abstract fun getChangeLightModeCommand(lightMode: Int): VanMoofBleWriteCommand
    protected abstract fun getChangePowerLevelCommand(powerLevel: Int): VanMoofBleWriteCommand
    protected abstract fun getChangeAlarmStateCommand(alarmState: Int): VanMoofBleWriteCommand
    protected abstract fun getChangeAlarmModeCommand(alarmMode: Int): VanMoofBleWriteCommand
    protected abstract fun getChangeModuleStateCommand(moduleState: Int): VanMoofBleWriteCommand

    /**
     * Only the action's type is used and its value is ignored, so a write action passed here still
     * yields a read command.
     */
    fun getReadCommand(currentAction: DeviceAction): VanMoofBleReadCommand {
        return getReadCommand(currentAction.type)
    }

    /**
     * Every readable code is covered here, including 100–105. BLE_AUTHORIZE (300) is not readable
     * and throws, like any unknown code.
     */
    fun getReadCommand(actionType: Int): VanMoofBleReadCommand {
        return when (actionType) {
            VanMoofActionType.LOCK -> this.getLockStateCommand()
            VanMoofActionType.LIGHT_MODE -> this.getLightModeCommand()
            VanMoofActionType.POWER_LEVEL -> this.getPowerLevelCommand()
            VanMoofActionType.ALARM_STATE -> this.getAlarmStateCommand()
            VanMoofActionType.ALARM_MODE -> this.getAlarmModeCommand()
            VanMoofActionType.MODULE_STATE -> this.getModuleStateCommand()
            VanMoofActionType.MOTOR_BATTERY_VALUE -> this.getMotorBatteryValueCommand()
            VanMoofActionType.MODULE_BATTERY_VALUE -> this.getModuleBatteryValueCommand()
            VanMoofActionType.DISTANCE -> this.getDistanceCommand()
            VanMoofActionType.BIKE_FIRMWARE_VERSION -> this.getBikeFirmwareVersionCommand()
            VanMoofActionType.MOTOR_BATTERY_STATE -> this.getMotorBatteryStateCommand()
            VanMoofActionType.MODULE_BATTERY_STATE -> this.getModuleBatteryStateCommand()
            VanMoofActionType.MODULE_MODE -> this.getModuleModeCommand()
            // BELL_BUTTON_STATE is the one branch whose factory name differs from its constant.
            VanMoofActionType.BELL_BUTTON_STATE -> this.getButtonStateCommand()
            else -> throw DeviceException(
                ProgressErrorType.INVALID_PARAMETER,
                "getReadCommand, invalid actiontype: $actionType"
            )
        }
    }

    /**
     * Uses the read command for the given type to get the UUIDs that notifications fall back to.
     * An invalid type throws DeviceException from getReadCommand.
     */
    fun getNotificationFallback(readActionType: Int): NotificationFallback {
        val bleReadCommand = getReadCommand(readActionType)
        // A read command with a null service or characteristic UUID throws NullPointerException
        // through !! here.
        return NotificationFallback(
            bleReadCommand.serviceUuid!!, bleReadCommand.characteristicUuid!!
        )
    }

    // commands
    abstract fun getLockStateCommand(): VanMoofBleReadCommand
    abstract fun getLightModeCommand(): VanMoofBleReadCommand
    abstract fun getPowerLevelCommand(): VanMoofBleReadCommand
    abstract fun getAlarmStateCommand(): VanMoofBleReadCommand
    abstract fun getAlarmModeCommand(): VanMoofBleReadCommand
    abstract fun getModuleStateCommand(): VanMoofBleReadCommand
    /**
     * These read-only values are reachable only through getReadCommand, never through
     * getWriteCommand.
     */
    abstract fun getMotorBatteryValueCommand(): VanMoofBleReadCommand
    abstract fun getModuleBatteryValueCommand(): VanMoofBleReadCommand
    abstract fun getDistanceCommand(): VanMoofBleReadCommand
    abstract fun getBikeFirmwareVersionCommand(): VanMoofBleReadCommand
    abstract fun getMotorBatteryStateCommand(): VanMoofBleReadCommand
    abstract fun getModuleBatteryStateCommand(): VanMoofBleReadCommand
    abstract fun getModuleModeCommand(): VanMoofBleReadCommand
    /**
     * Backs BELL_BUTTON_STATE (207) in getReadCommand.
     */
    abstract fun getButtonStateCommand(): VanMoofBleReadCommand

    // translation of received bike values
    abstract fun translateLockStateBack(receivedLockState: Int): Int?
    protected abstract fun translateLightModeBack(receivedLightMode: Int): Int?
    protected abstract fun translatePowerLevelBack(receivedPowerLevel: Int): Int?
}
