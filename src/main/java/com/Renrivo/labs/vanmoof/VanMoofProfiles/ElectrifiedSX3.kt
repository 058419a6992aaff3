/*
 * Describes one bike model's Bluetooth LE profile for the shared VanMoofBikeProfile base. It
 * exposes the scan filters and the notification subscriptions derived from them. It builds read
 * and write commands that pair a service UUID with a characteristic UUID, checking and encoding
 * model-level values into single-byte payloads. When responses come back, updateBikeData checks
 * which characteristic answered and copies the decrypted bytes into fields of a VanMoofData
 * object. The translate*Back methods map raw bike values back to model values, or return null for
 * values they do not recognize.
 */
package com.renrivo.labs.vanmoof.VanMoofProfiles

import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleReadCommand
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleWriteCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * Holds no instance state; every override either returns a constant, builds a new command object,
 * or writes into the VanMoofData passed in, so one instance can serve any number of calls in any
 * order.
 */
class ElectrifiedSX3 : VanMoofBikeProfile() {
    companion object {

        private val TAG = BaseUtil.createTag(ElectrifiedSX3::class.java)

        /**
         * Returned unchanged by passcodeLength at the end of the class.
         */
        const val PASSCODE_LENGTH = 6
        /**
         * Returned unchanged by requestMtuSize at the end of the class.
         */
        const val REQUEST_MTU_SIZE = 251

        /**
         * Same UUID as SERVICE_BIKE_INFO apart from letter case; ParcelUuid.fromString parses
         * through java.util.UUID, which ignores case, so both constants yield equal ParcelUuid
         * values.
         */
        const val SERVICE_ADVERTISEMENT = "6ACC5540-E631-4069-944D-B8CA7598AD50"
        /**
         * Service for the authorize write and the challenge read; both commands below pair it with
         * a characteristic from the 55xx block.
         */
        const val SERVICE_SECURITY = "6acc5500-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_FIRMWARE = "6acc5510-e631-4069-944d-b8ca7598ad50"
        /**
         * Service shared by the lock-state, alarm-state and alarm-mode commands, and by the second
         * scan filter, which subscribes to those three characteristics.
         */
        const val SERVICE_DEFENCE = "6acc5520-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_MOVEMENT = "6acc5530-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_BIKE_INFO = "6acc5540-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_BIKE_STATE = "6acc5560-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_LIGHT = "6acc5580-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_SOUND = "6acc5570-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_MAINTENANCE = "6acc55c0-e631-4069-944d-b8ca7598ad50"

        /**
         * Target of getAuthorizeCommand, which writes an empty payload here.
         */
        const val CHARACTERISTIC_KEY_INDEX = "6acc5502-e631-4069-944d-b8ca7598ad50"
        /**
         * Read by getChallengeCodeCommand; updateBikeData stores the whole decrypted response from
         * this characteristic as data.challengeCode.
         */
        const val CHARACTERISTIC_CHALLENGE = "6acc5501-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BACKUP_CODE = "6acc5503-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BIKE_MESSAGE = "6acc5505-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_FIRMWARE_METADATA = "6acc5511-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_FIRMWARE_BLOCK = "6acc5512-e631-4069-944d-b8ca7598ad50"
        /**
         * Both read and written, but the written value is encoded by getChangeLockStateCommand and
         * does not always equal the model value; reads are decoded by translateLockStateBack.
         */
        const val CHARACTERISTIC_LOCK_STATE = "6acc5521-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_UNLOCK_REQUEST = "6acc5522-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_ALARM_STATE = "6acc5523-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_ALARM_MODE = "6acc5524-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_SPEED = "6acc5532-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_UNIT_SYSTEM = "6acc5533-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_POWER_LEVEL = "6acc5534-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_SPEED_LIMIT = "6acc5535-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTER_GEAR = "6acc5536-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTIG_POINTS = "6acc5537-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTER_MODE = "6acc5538-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_LIGHT_MODE = "6acc5581-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_PLAY_SOUND = "6acc5571-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_SOUND_VOLUME = "6acc5572-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BELL_SOUND = "6acc5574-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_LOG_MODE = "6acc55c1-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOG_SIZE = "6acc55c2-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOG_BLOCK = "6acc55c3-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_E_SHIFTER_FIRMWARE_VERSION = "6acc554f-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_BIKE_FIRMWARE_VERSION = "6acc554a-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_BLE_CHIP_FIRMWARE_VERSION = "6acc554b-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_BATTERY_FIRMWARE_VERSION = "6acc5550-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MOTOR_BATTERY_LEVEL = "6acc5541-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MOTOR_BATTERY_STATE = "6acc5542-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MODULE_BATTERY_LEVEL = "6acc5543-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MODULE_BATTERY_STATE = "6acc5544-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MODULE_MODE = "6acc5561-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_MODULE_STATE = "6acc5562-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_PCBA_HARDWARE_VERSION = "6acc554d-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_GSM_FIRMWARE_VERSION = "6acc554e-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_ERRORS = "6acc5563-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_WHEEL_SIZE = "6acc5564-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_CONTROLLER_FIRMWARE_VERSION = "6acc554c-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_CLOCK = "6acc5567-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_DISTANCE = "6acc5531-e631-4069-944d-b8ca7598ad50"

        const val CHARACTERISTIC_BUTTON_STATES = "6acc5568-e631-4069-944d-b8ca7598ad50"

        /**
         * Five filters, each marked required; only the first expects its service UUID in the
         * advertisement itself, and the other four set notify lists that setNotificationDataList
         * turns into subscriptions, six characteristics in all: three on defence and one each on
         * movement, light and bike state.
         */
        private val bleScanFilterList: List<BleScanFilter> = listOf(
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_ADVERTISEMENT))
                .setServiceUuidInAdvertisementIncluded(true)
                .setRequired(true)
                .build(),
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_DEFENCE))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(
                    listOf(
                        ParcelUuid.fromString(CHARACTERISTIC_LOCK_STATE),
                        ParcelUuid.fromString(CHARACTERISTIC_ALARM_STATE),
                        ParcelUuid.fromString(CHARACTERISTIC_ALARM_MODE)
                    )
                )
                .build(),
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_MOVEMENT))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(
                    listOf(ParcelUuid.fromString(CHARACTERISTIC_POWER_LEVEL))
                )
                .build(),
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_LIGHT))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(
                    listOf(ParcelUuid.fromString(CHARACTERISTIC_LIGHT_MODE))
                )
                .build(),
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_BIKE_STATE))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(
                    listOf(ParcelUuid.fromString(CHARACTERISTIC_MODULE_STATE))
                )
                .build()
        )
    }


    /**
     * The member takes precedence over the companion property of the same name, so Companion is
     * named explicitly to return the shared list instead of calling this getter again.
     */
    override val bleScanFilterList: List<BleScanFilter>
        get() = Companion.bleScanFilterList

    /**
     * Rebuilt on every access, so callers get a new list each time; its order follows the filter
     * list and then each filter's notify list.
     */
    override val setNotificationDataList: List<SetNotificationData>
        get() {
            val setNotificationDataList = ArrayList<SetNotificationData>()
            // Filters whose notify list is empty add nothing, so only filters that call
            // setEnableNotifyCharacteristicUuidList add entries.
            for (bleScanFilter in bleScanFilterList) {
                for (characteristicUuid in bleScanFilter.enableNotifyCharacteristicUuidList) {
                    // Each entry pairs the filter's service UUID with one characteristic and
                    // passes true, so every characteristic in a notify list gets its own
                    // SetNotificationData.
                    setNotificationDataList.add(
                        SetNotificationData(
                            bleScanFilter.serviceUuid,
                            characteristicUuid,
                            true
                        )
                    )
                }


            }
            return setNotificationDataList
        }

    /**
     * Decodes a raw lock byte from the bike into the model's lock state; updateBikeData treats
     * only a result of 0 as unlocked, so raw 0 and 2 both count as unlocked and raw 1 as locked.
     */
    override fun translateLockStateBack(receivedLockState: Int): Int? {
        val modelLockState: Int?

        when(receivedLockState) {
            // Raw 0 passes through unchanged.
            0 -> {
                modelLockState = 0
            }
            1 -> {
                modelLockState = 1
            }
            2 -> {
                // the bike's third lock state maps to the same model state as 0
                modelLockState = 0
            }
            else -> {
                // Any other raw value, such as 3 or a negative byte, yields null and a warning
                // instead of an exception, because this runs on data read from the bike.
                modelLockState = null
                LogUtil.w(TAG, "translateLockStateBack, invalid lockstate (${receivedLockState}) received")
            }
        }
        return modelLockState
    }

    /**
     * Identity mapping for raw light modes 0 to 2; it accepts the same range that
     * getChangeLightModeCommand lets through, so a written value reads back as itself.
     */
    override fun translateLightModeBack(receivedLightMode: Int): Int? {
        val modelLightMode: Int?

        when(receivedLightMode) {
            0 -> {
                modelLightMode = 0
            }
            1 -> {
                modelLightMode = 1
            }
            2 -> {
                modelLightMode = 2
            }
            else -> {
                // Out-of-range values give null and a warning rather than throwing.
                modelLightMode = null
                LogUtil.w(TAG, "translateLightModeBack, invalid modelLightMode (${receivedLightMode}) received")
            }
        }
        return modelLightMode
    }

    /**
     * Identity mapping for power levels 0 to 5, the same range getChangePowerLevelCommand accepts;
     * anything else logs a warning and returns null.
     */
    override fun translatePowerLevelBack(receivedPowerLevel: Int): Int? {
        val modelPowerLevel: Int?

        when(receivedPowerLevel) {
            0 -> {
                modelPowerLevel = 0
            }
            1 -> {
                modelPowerLevel = 1
            }
            2 -> {
                modelPowerLevel = 2
            }
            3 -> {
                modelPowerLevel = 3
            }
            4 -> {
                modelPowerLevel = 4
            }
            5 -> {
                modelPowerLevel = 5
            }
            else -> {
                modelPowerLevel = null
                LogUtil.w(TAG, "translatePowerLevelBack, invalid powerLevel (${receivedPowerLevel}) received")
            }
        }
        return modelPowerLevel
    }


    /**
     * Builds the same write every time: an empty payload to the key-index characteristic. It is
     * the only write here with true as its last argument; every other write passes false there.
     */
    override fun getAuthorizeCommand(deviceCommand: DeviceCommand): VanMoofBleWriteCommand {
        return VanMoofBleWriteCommand(
            SERVICE_SECURITY,
            CHARACTERISTIC_KEY_INDEX,
            byteArrayOf(),
            true,
            true,
            null,
            true
        )
    }

    /**
     * Encodes a model lock state into the byte written to the lock characteristic; for example
     * model 0 is sent as 2, and translateLockStateBack maps a read-back 2 to model 0 again, so the
     * round trip keeps the value.
     */
    override fun getChangeLockStateCommand(lockState: Int): VanMoofBleWriteCommand {
        val lockStateValue: Int

        when(lockState) {
            // The model value 0 is not written as 0, it is written as the bike's value 2.
            0 -> {
                lockStateValue = 2
            }
            1 -> {
                lockStateValue = 1
            }
            else -> {
                // Bad input throws a DeviceException with INVALID_PARAMETER before any command is
                // built, so nothing is sent for a value such as 2 or -1.
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid lockType for bike SX3, lockState: $lockState"
                )
            }
        }

        // The payload is always one byte; every accepted value fits in a byte, so toByte never
        // truncates here.
        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_LOCK_STATE,
            byteArrayOf(lockStateValue.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Read commands pass true as the third argument, except the challenge read further down.
     */
    override fun getLockStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_DEFENCE, CHARACTERISTIC_LOCK_STATE, true)
    }

    /**
     * Reads the module state; updateBikeData keeps values 0 to 9 and stores 255 for anything else.
     */
    override fun getModuleStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_STATE, CHARACTERISTIC_MODULE_STATE, true)
    }

    /**
     * Reads the module mode, which updateBikeData stores as the raw first byte with no range
     * check.
     */
    override fun getModuleModeCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_STATE, CHARACTERISTIC_MODULE_MODE, true)
    }

    /**
     * Accepts light modes 0 to 2 and writes them unchanged as one byte to the light
     * characteristic; other values throw INVALID_PARAMETER.
     */
    override fun getChangeLightModeCommand(lightMode: Int): VanMoofBleWriteCommand {
        val lightModeValue: Int

        when(lightMode) {
            0 -> {
                lightModeValue = 0
            }
            1 -> {
                lightModeValue = 1
            }
            2 -> {
                lightModeValue = 2
            }
            else -> {
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid lockType for bike SX3, lightMode: $lightMode"
                )
            }
        }

        return VanMoofBleWriteCommand(
            SERVICE_LIGHT,
            CHARACTERISTIC_LIGHT_MODE,
            byteArrayOf(lightModeValue.toByte()),
            true,
            true,
            null,
            false
        )
    }

    override fun getLightModeCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_LIGHT, CHARACTERISTIC_LIGHT_MODE, true)
    }

    /**
     * Accepts power levels 0 to 5 and writes them unchanged as one byte to the power-level
     * characteristic on the movement service; for example 6 throws INVALID_PARAMETER.
     */
    override fun getChangePowerLevelCommand(powerLevel: Int): VanMoofBleWriteCommand {
        val powerLevelValue: Int

        when(powerLevel) {
            0 -> {
                powerLevelValue = 0
            }
            1 -> {
                powerLevelValue = 1
            }
            2 -> {
                powerLevelValue = 2
            }
            3 -> {
                powerLevelValue = 3
            }
            4 -> {
                powerLevelValue = 4
            }
            5 -> {
                powerLevelValue = 5
            }
            else -> {
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid powerLevel for bike SX3, powerLevel: $powerLevel"
                )
            }
        }

        return VanMoofBleWriteCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_POWER_LEVEL,
            byteArrayOf(powerLevelValue.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Accepts alarm states 0 to 4 and writes them unchanged; there is no translate-back method for
     * this value, and updateBikeData stores the raw byte.
     */
    override fun getChangeAlarmStateCommand(alarmState: Int): VanMoofBleWriteCommand {
        val alarmStateValue: Int

        when(alarmState) {
            0 -> {
                alarmStateValue = 0
            }
            1 -> {
                alarmStateValue = 1
            }
            2 -> {
                alarmStateValue = 2
            }
            3 -> {
                alarmStateValue = 3
            }
            4 -> {
                alarmStateValue = 4
            }
            else -> {
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid alarmState for bike SX3, alarmState: $alarmState"
                )
            }
        }

        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_STATE,
            byteArrayOf(alarmStateValue.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Accepts module states 0 to 9 and writes them unchanged; this matches the 0 to 9 range that
     * updateBikeData keeps when the same characteristic is read.
     */
    override fun getChangeModuleStateCommand(moduleState: Int): VanMoofBleWriteCommand {
        val moduleStateValue: Int

        when(moduleState) {
            0 -> {
                moduleStateValue = 0
            }
            1 -> {
                moduleStateValue = 1
            }
            2 -> {
                moduleStateValue = 2
            }
            3 -> {
                moduleStateValue = 3
            }
            4 -> {
                moduleStateValue = 4
            }
            5 -> {
                moduleStateValue = 5
            }
            6 -> {
                moduleStateValue = 6
            }
            7 -> {
                moduleStateValue = 7
            }
            8 -> {
                moduleStateValue = 8
            }
            9 -> {
                moduleStateValue = 9
            }
            else -> {
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid moduleState for bike SX3, moduleState: $moduleState"
                )
            }
        }

        return VanMoofBleWriteCommand(
            SERVICE_BIKE_STATE,
            CHARACTERISTIC_MODULE_STATE,
            byteArrayOf(moduleStateValue.toByte()),
            true,
            true,
            null,
            false
        )
    }

    override fun getAlarmStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_DEFENCE, CHARACTERISTIC_ALARM_STATE, true)
    }

    /**
     * Accepts alarm modes 0 to 2 and writes them unchanged as one byte to the alarm-mode
     * characteristic on the defence service.
     */
    override fun getChangeAlarmModeCommand(alarmMode: Int): VanMoofBleWriteCommand {
        val alarmModeValue: Int

        when(alarmMode) {
            0 -> {
                alarmModeValue = 0
            }
            1 -> {
                alarmModeValue = 1
            }
            2 -> {
                alarmModeValue = 2
            }
            else -> {
                throw DeviceException(
                    ProgressErrorType.INVALID_PARAMETER,
                    "invalid alarmMode for bike SX3, alarmMode: $alarmMode"
                )
            }
        }

        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_MODE,
            byteArrayOf(alarmModeValue.toByte()),
            true,
            true,
            null,
            false
        )

    }

    override fun getAlarmModeCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_DEFENCE, CHARACTERISTIC_ALARM_MODE, true)
    }

    /**
     * Button states are read from the bike-state service; updateBikeData needs at least two bytes
     * in the response to update the bell flag.
     */
    override fun getButtonStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_STATE, CHARACTERISTIC_BUTTON_STATES, true)
    }

    /**
     * Unlike every other read command here, the third argument is false.
     */
    override fun getChallengeCodeCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_SECURITY, CHARACTERISTIC_CHALLENGE, false)
    }

    override fun getPowerLevelCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_MOVEMENT, CHARACTERISTIC_POWER_LEVEL, true)
    }

    /**
     * Battery, firmware and other bike-info reads all use SERVICE_BIKE_INFO.
     */
    override fun getMotorBatteryValueCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_INFO, CHARACTERISTIC_MOTOR_BATTERY_LEVEL, true)
    }

    override fun getMotorBatteryStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_INFO, CHARACTERISTIC_MOTOR_BATTERY_STATE, true)
    }

    override fun getModuleBatteryValueCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_INFO, CHARACTERISTIC_MODULE_BATTERY_LEVEL, true)
    }

    override fun getModuleBatteryStateCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_INFO, CHARACTERISTIC_MODULE_BATTERY_STATE, true)
    }

    /**
     * Distance is read from the movement service; updateBikeData decodes it from every byte of the
     * response, not just the first.
     */
    override fun getDistanceCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_MOVEMENT, CHARACTERISTIC_DISTANCE, true)
    }

    override fun getBikeFirmwareVersionCommand(): VanMoofBleReadCommand {
        return VanMoofBleReadCommand(SERVICE_BIKE_INFO, CHARACTERISTIC_BIKE_FIRMWARE_VERSION, true)
    }

    /**
     * Sends the decrypted response to one branch by characteristic and updates only the matching
     * field of data. It returns true when the response was handled and false for empty data, an
     * unknown characteristic or a battery level outside 0 to 100.
     */
    override fun updateBikeData(data: VanMoofData, bleResponse: VanMoofBleResponse): Boolean {

        val decryptedValue = bleResponse.decryptedData
        // The check runs before any branch, so every branch below can read decryptedValue[0]
        // without an index error.
        if(decryptedValue == null || decryptedValue.size == 0) {
            return false
        }

        // Branches are checked in order and at most one runs, because each ends with a return.
        if(bleResponse.isSameCharacteristic(CHARACTERISTIC_CHALLENGE)) {
            // The whole decrypted array is kept, not only the first byte.
            data.challengeCode = decryptedValue
            LogUtil.v(TAG, "updateBikeData, set challengeCode: ${BaseUtil.byteArrayToHex(data.challengeCode)}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_LOCK_STATE)) {
            LogUtil.v(TAG, "received lockState value of ${decryptedValue[0].toInt()}")
            // Only the first byte is decoded; any further bytes are ignored.
            val lockState = translateLockStateBack(decryptedValue[0].toInt())
            // An unknown raw value gives null and so sets unlocked to false, the same result as a
            // real locked state.
            data.unlocked = (lockState!=null && lockState == 0)
            LogUtil.v(TAG, "data.unlocked: ${data.unlocked}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MOTOR_BATTERY_LEVEL)) {
            // Bytes are signed, so a raw 0xC8 reads as -56 and is rejected; only 0 to 100 are
            // stored, and out-of-range data leaves motorBatVal unchanged and returns false.
            if(decryptedValue[0] >= 0 && decryptedValue[0] <= 100) {
                LogUtil.v(TAG, "received motor batVal of ${decryptedValue[0].toInt()} %")
                data.motorBatVal = decryptedValue[0]
                return true
            }
            return false
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_POWER_LEVEL)) {
            LogUtil.v(TAG, "received power-level value of ${decryptedValue[0].toInt()}")
            // Stored as the raw byte without going through translatePowerLevelBack, so values
            // outside 0 to 5 are kept too.
            data.powerLevel = decryptedValue[0]
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_ALARM_STATE)) {
            LogUtil.v(TAG, "received alarmState value of ${decryptedValue[0].toInt()}")
            data.alarmState = decryptedValue[0]
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_ALARM_MODE)) {
            LogUtil.v(TAG, "received alarmMode value of ${decryptedValue[0].toInt()}")
            data.alarmMode = decryptedValue[0]
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_LIGHT_MODE)) {
            LogUtil.v(TAG, "received light-mode value of ${decryptedValue[0].toInt()}")
            data.lightMode = decryptedValue[0]
            // Light mode is likewise stored raw; translateLightModeBack is not called here.
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_BATTERY_LEVEL)) {
            LogUtil.v(TAG, "received module batVal value of ${decryptedValue[0].toInt()}")
            // Same 0 to 100 check as the motor battery, but the log line runs before the check, so
            // rejected values are still logged.
            if(decryptedValue[0] >= 0 && decryptedValue[0] <= 100) {
                data.moduleBatVal = decryptedValue[0]
                return true
            }
            return false
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_DISTANCE)) {
            LogUtil.v(TAG, "received distance value of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            // The whole array goes to VanMoofUtil.toIntLittleEndian, so the response length
            // decides how many bytes make up the distance.
            data.distance = VanMoofUtil.toIntLittleEndian(decryptedValue)
            LogUtil.v(TAG, "data.distance = ${data.distance}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_BIKE_FIRMWARE_VERSION)) {
            LogUtil.v(TAG, "firmware-version value of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            // NUL characters are removed before trim, so padding bytes in a fixed-length field do
            // not end up in the stored version string.
            data.bikeFirmwareVersion = VanMoofUtil.toAsciiString(decryptedValue).replace("\u0000", "").trim()
            LogUtil.v(TAG, "data.bikeFirmwareVersion = ${data.bikeFirmwareVersion}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MOTOR_BATTERY_STATE)) {
            LogUtil.v(TAG, "motor battery state of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            data.motorBatState = decryptedValue[0]
            LogUtil.v(TAG, "data.motorBatState = ${data.motorBatState}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_BATTERY_STATE)) {
            LogUtil.v(TAG, "motor battery state of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            data.moduleBatState = decryptedValue[0]
            LogUtil.v(TAG, "data.moduleBatState = ${data.moduleBatState}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_STATE)) {
            LogUtil.v(TAG, "module state of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            // A signed byte such as 0xFF reads as -1, fails this check and is stored as 255, so
            // callers only ever see 0 to 9 or 255.
            if(decryptedValue[0] >= 0 && decryptedValue[0] <= 9) {
                data.moduleState = decryptedValue[0].toInt()
            }
            else {
                // values outside the known range are stored as 255
                data.moduleState = 255
            }
            LogUtil.v(TAG, "data.moduleState = ${data.moduleState}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_MODE)) {
            LogUtil.v(TAG, "module mode of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            data.moduleMode = decryptedValue[0]
            LogUtil.v(TAG, "data.moduleMode = ${data.moduleMode}")
            return true
        }
        else if(bleResponse.isSameCharacteristic(CHARACTERISTIC_BUTTON_STATES)) {
            LogUtil.v(TAG, "button state of ${BaseUtil.byteArrayToHex(decryptedValue)}")
            // A one-byte response leaves bellButtonPressed unchanged but still returns true; with
            // two or more bytes the flag is set when either of the first two bytes equals 1.
            if(decryptedValue.size > 1) {
                data.bellButtonPressed = decryptedValue[0]==(1.toByte()) || decryptedValue[1]==(1.toByte())
                LogUtil.v(TAG, "data.bellButtonPressed = ${data.bellButtonPressed}")
            }
            return true
        }

        // Reached only for characteristics with no branch above, such as a key-index or
        // backup-code response.
        return false
    }

    /**
     * Returns PASSCODE_LENGTH, which is 6.
     */
    override val passcodeLength: Int
        get() = PASSCODE_LENGTH

    /**
     * Returns REQUEST_MTU_SIZE, which is 251.
     */
    override val requestMtuSize: Int
        get() = REQUEST_MTU_SIZE

}
