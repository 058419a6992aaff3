/*
 * Models the lock-specific device actions on top of the generic action type: locking, enabling
 * admin mode and four admin-field writes, keyed by the numeric action code. For each action it
 * picks the BLE command to send and declares that the answer arrives as a state notification on
 * command id 7. isExpectedResponseReceived then judges a parsed StateNotifyData against the
 * request and returns finished, keep waiting or write failed, or throws on a rejected key.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.pslocklibrary.PsLockState.StateNotifyData;

import java.util.ArrayList;
import java.util.List;

public class PsLockActionType extends DeviceActionType {

    public static final int LOCK = 300;
    public static final int ENABLE_ADMIN_MODE = 301;
    public static final int SET_BLUETOOTH_NAME = 302;
    public static final int SET_UNLOCK_DURATION = 303;
    public static final int SET_UNLOCK_KEY = 304;
    public static final int SET_ADMIN_KEY = 305;

    public PsLockActionType(int cmdType) {
        super(cmdType);
    }

    /**
     * Lock and enable-admin-mode send BLE command 1, every admin-field write sends command 11, and
     * an unknown code yields an empty list; the action and attempt arguments are not consulted.
     */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction action, int attempt) {
        List<Integer> bleCommandIds = new ArrayList<>();
        switch (getNumVal()) {

            case LOCK:
            case ENABLE_ADMIN_MODE:
                bleCommandIds.add(1);   // send key
                break;

            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_DURATION:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                bleCommandIds.add(11);  // update admin fields
                break;
        }
        return bleCommandIds;
    }

    /**
     * The necessary commands are exactly the fitting ones, so nothing beyond the single command is
     * required.
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int attempt) {
        return getFittingBleCommandIds(action, attempt);
    }

    /**
     * This switches on the action's own type rather than this object's code; all six lock actions
     * accept only command id 7, and every other type is rejected.
     */
    public boolean notifiedDataFitsToOriginalCmd(DeviceAction action, int cmdId) {
        switch (action.getType()) {

            case LOCK:
            case ENABLE_ADMIN_MODE:

            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_DURATION:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                return (cmdId == 7);    // state notify

            default:
                return false;
        }
    }

    // 0 --> success, 1 --> data missing, 2 --> write not ok
    public int isExpectedResponseReceived(DeviceAction action, StateNotifyData stateNotifyData) throws DeviceException {

        // Read actions carry no value to confirm, so they count as succeeded without looking at
        // the notification.
        if (isReadAction(action))
            return 0;

        switch (action.getType()) {

            // Only the key update state decides here: key ok finishes, while blocked and not ok
            // throw. Any other state, such as lock working, falls through to return 1 and the
            // caller keeps waiting.
            case ENABLE_ADMIN_MODE:
                if(stateNotifyData==null || stateNotifyData.getKeyUpdateState() == null)
                    return 1;

                Byte keyUpdateState = stateNotifyData.getKeyUpdateState();
                if (keyUpdateState == null)
                    return 1;

                if (keyUpdateState == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_OK)
                    return 0;    // 1 --> Enable adminkey ok

                if (keyUpdateState == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_BLOCKED)    // 3 --> Enable adminkey not ok
                    throw new DeviceException(ProgressErrorType.FORBIDDEN_TO_MANY_WRONG_TRIES, "more than 3 wrong tries, lock is blocked for some minutes");

                if (keyUpdateState == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_NOT_OK)    // 0 --> Enable adminkey not ok
                    throw new DeviceException(ProgressErrorType.INVALID_ADMIN_KEY, "invalid adminKey provided");
                break;

            // The four admin-field writes share one pattern: a missing notification or flag gives
            // 1, true gives 0 and false gives 2. A notification about a different field leaves
            // this flag null, so it also gives 1.
            case SET_BLUETOOTH_NAME:
                if (stateNotifyData == null)
                    return 1;

                Boolean changeLockNameWriteOk = stateNotifyData.getChangeLockNameOk();
                if (changeLockNameWriteOk == null)
                    return 1;

                return changeLockNameWriteOk ? 0 : 2;


            case SET_UNLOCK_DURATION:
                if (stateNotifyData == null || stateNotifyData.getChangeUnlockDurationOk() == null)
                    return 1;

                Boolean changeUnlockDurationOk = stateNotifyData.getChangeUnlockDurationOk();
                if (changeUnlockDurationOk == null)
                    return 1;

                return changeUnlockDurationOk? 0 : 2;


            case SET_UNLOCK_KEY:
                if (stateNotifyData == null || stateNotifyData.getChangeAccessKeyOk() == null)
                    return 1;

                Boolean changeAccesskey_ok = stateNotifyData.getChangeAccessKeyOk();
                if (changeAccesskey_ok == null)
                    return 1;

                return changeAccesskey_ok ? 0 : 2;


            case SET_ADMIN_KEY:
                if (stateNotifyData == null || stateNotifyData.getChangeAdminKeyOk() == null)
                    return 1;

                Boolean changeAdminkey_ok = stateNotifyData.getChangeAdminKeyOk();
                if (changeAdminkey_ok == null)
                    return 1;

                return changeAdminkey_ok? 0 : 2;


            // Lock finishes as soon as the reported state equals the requested value, both as
            // PsLockState codes. For example, a target of 0 is met by a notification whose byte 1
            // was LOCK_UNLOCKED, because StateNotifyData stores that as UNLOCKED 0.
            case LOCK:
                if (stateNotifyData == null)
                    return 1;

                Integer targetLockState = action.getValue();
                Byte lockState = stateNotifyData.getLockState();
                if(lockState!=null && targetLockState!=null) {
                    if(lockState.byteValue() == targetLockState.intValue())
                        return 0;
                }

                // With no matching lock state, the key update state decides; a notification
                // without one, such as a battery update, gives 1.
                Byte keyUpdateState_lockCmd = stateNotifyData.getKeyUpdateState();
                if (keyUpdateState_lockCmd == null)
                    return 1;


                // key accepted, wait for the lock state
                if (keyUpdateState_lockCmd == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_OK)
                    break;


                // Lock working with a target of 0 counts as already unlocked and finishes; any
                // other target waits for a real lock state.
                if (keyUpdateState_lockCmd == PsLockNotificationTypes.NT_KEY_UPDATE__LOCK_WORKING) {
                    if (targetLockState != null && targetLockState == 0) {
                        // entsperren
                        LogUtil.d("ContentValues", "lock already unlocked, cmd finished");
                        return 0;
                    }
                    break;
                }

                if (keyUpdateState_lockCmd == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_BLOCKED)
                    throw new DeviceException(ProgressErrorType.FORBIDDEN_TO_MANY_WRONG_TRIES, "more than 3 wrong tries, lock is blocked for some minutes");


                if (keyUpdateState_lockCmd == PsLockNotificationTypes.NT_KEY_UPDATE__KEY_NOT_OK)
                    throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "invalid unlock-key provided");
                break;

        }
        // Every break arrives here, including key ok and lock working, so 1 means no decisive
        // answer yet rather than a failure.
        return 1;
    }

    /**
     * Applies only when the generic type already expects a response; then all six lock actions
     * wait for a state notification.
     */
    @Override
    public boolean responseExpected(DeviceAction action, int attempt) {
        if (!super.responseExpected(action, attempt))
            return false;
        switch (getNumVal()) {

            case LOCK:
            case ENABLE_ADMIN_MODE:
            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_DURATION:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                return true;   // erwarte ein Notify auf CMD_STATE-NOTIFY

            default:
                return false;
        }
    }

    @Override
    public boolean isSupported() {
        if (super.isSupported())
            return true;

        switch (getNumVal()) {

            case LOCK:
            case ENABLE_ADMIN_MODE:

            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_DURATION:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                return true;

            default:
                return false;
        }
    }

    /**
     * Only the four admin-field writes need admin mode; lock and enable-admin-mode run without it.
     */
    public boolean isAdminModeRequired() {
        switch (getNumVal()) {

            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_DURATION:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                return true;

            default:
                return false;
        }
    }

    /**
     * Every code except SET_UNLOCK_DURATION carries its payload as a string; the unlock duration
     * is numeric and read through getValue.
     */
    @Override
    public boolean mustUseStringValue() {
        switch (getNumVal()) {

            case LOCK:
            case ENABLE_ADMIN_MODE:
            case SET_BLUETOOTH_NAME:
            case SET_UNLOCK_KEY:
            case SET_ADMIN_KEY:
                return true;

            default:
                return false;
        }
    }
    /**
     * A missing payload marks a read: a null string for string actions, a negative value
     * otherwise. For example, SET_UNLOCK_DURATION with value -1 is a read, so
     * isExpectedResponseReceived returns 0 at once.
     */
    @Override
    public boolean isReadAction(DeviceAction action) {
        if (mustUseStringValue())
            return (action.getStringValue() == null);
        else
            return (action.getValue() < 0);
    }
}
