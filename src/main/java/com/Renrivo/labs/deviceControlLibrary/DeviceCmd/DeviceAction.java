/*
 * Models one step of a device command: an action type code plus an optional number and text,
 * mapped to JSON through Gson. The transient fields hold run-time state that Gson skips. This
 * state covers the BLE command ids for the action, which are fetched once from a
 * DeviceControlModule and cached. It also covers a cursor over those ids, the part of the text not
 * yet sent, and a try counter capped by maxTryCount. The action counts as completely finished only
 * when a response has been received, the expected data is marked as set and the execute callback
 * has arrived. The lock syncFinishedAction guards the reads and writes of these flags that are
 * synchronized.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceAction {
    private final static String TAG = BaseUtil.createTag(DeviceAction.class);

    /**
     * Position in the cached BLE command id list that the action is currently working on.
     */
    private transient int currentBleCommandIndex = 0;
    /**
     * Stays null until the first getBleCommandsIds call that has a non-null type. After that the
     * same list is returned on every call.
     */
    private transient List<Integer> bleCommandIds = null;
    /**
     * Copied lazily from stringValue and then shortened by removeCharsFromStringVal as parts of
     * the text are consumed.
     */
    private transient String remainingStringValue = null;
    private transient boolean actionResponseReceived = false;
    private transient boolean actionExecuteCallbackReceived = false;
    private transient int tryCount = 0;
    private transient boolean tryAgain = false;
    private transient boolean executed = false;
    /**
     * Starts as true, so by default completion depends only on the response and callback flags.
     */
    private transient boolean expectedDataWasSet = true;
    private transient byte[] rawBleCommand = new byte[0];

    /**
     * Lock used by the synchronized accessors of the completion flags and the try counter.
     */
    private final transient Object syncFinishedAction = new Object();

    @SerializedName("type")
    protected final Integer type;

    @SerializedName("value")
    protected Integer value;

    @SerializedName("stringValue")
    protected String stringValue;

    private transient DeviceData expectedData = null;

    /**
     * Not transient, so Gson reads and writes it like the annotated fields; it defaults to 3
     * tries.
     */
    private int maxTryCount = 3;

    public int getMaxTryCount() {
        return maxTryCount;
    }

    public void setMaxTryCount(int maxTryCount) {
        this.maxTryCount = maxTryCount;
    }

    /**
     * Returns -1 when no value is set, so callers that unbox the result never hit a null.
     */
    public Integer getValue() {
        return value == null ? -1 : value;
    }

    /**
     * No-arg constructor for Gson, which fills the annotated fields after construction.
     */
    @SuppressWarnings("unused")
    public DeviceAction() {
        super();

        this.type = null;
        this.value = null;
        this.stringValue = null;
    }

    public DeviceAction(Integer type, Integer value) {
        super();

        this.type = type;
        this.value = value;
        this.stringValue = null;
    }

    public DeviceAction(Integer type, Integer value, String stringValue) {
        super();

        this.type = type;
        this.value = value;
        this.stringValue = stringValue;
    }

    public DeviceAction(Integer type, String stringValue) {
        super();

        this.type = type;
        this.value = null;
        this.stringValue = stringValue;
    }

    public Integer getType() { return type; }


    /**
     * Once a list is cached, later calls return it without asking the module again, even when a
     * different module is passed. A null type yields a new empty list that is not cached, so the
     * module is never asked in that case.
     */
    public List<Integer> getBleCommandsIds(DeviceControlModule deviceControlModule) {
        if (bleCommandIds != null)
            return bleCommandIds;

        if(type == null)
            return new ArrayList<>();

        bleCommandIds = deviceControlModule.getNecessaryBleCommandIds(this);
        return bleCommandIds;
    }

    /**
     * Returns -1 when the cursor is past the end of the list, which includes an empty list.
     */
    public int getCurrentBleCommandId(DeviceControlModule deviceControlModule) {
        List<Integer> bleCommandIds = getBleCommandsIds(deviceControlModule);

        if(currentBleCommandIndex >= bleCommandIds.size())
            return -1;
        return bleCommandIds.get(currentBleCommandIndex);
    }

    /**
     * Advances only if another id follows. With three ids the cursor goes 0→1→2, and the next call
     * returns false and leaves the cursor at 2.
     */
    public boolean switchToNextBleCommandId(DeviceControlModule deviceControlModule) {
        List<Integer> bleCommandIds = getBleCommandsIds(deviceControlModule);

        if(bleCommandIds == null)
            return false;

        if(currentBleCommandIndex < bleCommandIds.size() - 1) {
            currentBleCommandIndex++;
        } else
            return false;

        return true;
    }

    public int getCurrentBleCommandIndex() {
        return this.currentBleCommandIndex;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * The first call fixes the remainder from stringValue. A later setStringValue does not change
     * what is returned here.
     */
    public String getRemainingStringValue() {
        if (remainingStringValue == null) {
            remainingStringValue = this.stringValue;
        }

        return remainingStringValue;
    }

    /**
     * Drops leading characters from the remainder. With "ABCDE", removing 2 leaves "CDE". A count
     * larger than the remainder, such as 5 on "CDE", changes nothing; it does not clip the text.
     */
    public void removeCharsFromStringVal(int charCount) {
        if (remainingStringValue == null) {
            remainingStringValue = this.stringValue;
            if (remainingStringValue == null) // this can be legal!
                return;
        }

        if (charCount > remainingStringValue.length())
            return;


        remainingStringValue = remainingStringValue.substring(charCount);
    }


    /**
     * Moves the cursor to the last id. With an empty list the cursor becomes -1.
     */
    public void setLastBleCommandIndex(DeviceControlModule deviceControlModule) {
        this.currentBleCommandIndex = getBleCommandsIds(deviceControlModule).size() - 1;
    }

    public boolean isActionExecuteCallbackReceived() {
        synchronized (syncFinishedAction) {
            return actionExecuteCallbackReceived;
        }
    }

    public void setActionExecuteCallbackReceived(boolean actionExecuteCallbackReceived) {
        synchronized (syncFinishedAction) {
            this.actionExecuteCallbackReceived = actionExecuteCallbackReceived;
        }
    }

    /**
     * Holds the lock across both the update and the check, so no other synchronized call can
     * change a flag in between. The nested synchronized calls work because Java monitors are
     * reentrant.
     */
    public boolean setActionExecuteCallbackReceivedAndCheckCompletelyFinished(boolean actionExecuteCallbackReceived) {
        synchronized (syncFinishedAction) {
            setActionExecuteCallbackReceived(actionExecuteCallbackReceived);
            return isCompletelyFinished();
        }
    }

    public boolean isActionResponseReceived() {
        synchronized (syncFinishedAction) {
            return actionResponseReceived;
        }
    }

    /**
     * Records together whether the response arrived and whether the action should be tried again.
     */
    public void setActionResponseReceived(boolean actionResponseReceived, boolean tryAgain) {
        synchronized (syncFinishedAction) {
            this.actionResponseReceived = actionResponseReceived;
            this.tryAgain = tryAgain;
        }
    }

    public boolean setActionResponseReceivedAndCheckCompletelyFinished(boolean actionResponseReceived, boolean tryAgain) {
        synchronized (syncFinishedAction) {
            setActionResponseReceived(actionResponseReceived, tryAgain);
            return isCompletelyFinished();
        }
    }

    public void setValue(Integer value){
        this.value = value;
    }

    public void setStringValue(String stringValue){
        this.stringValue = stringValue;
    }

    /**
     * Clears only the round flags. tryCount, the BLE command cursor, expectedDataWasSet and the
     * remaining text are kept, so tries add up across resets.
     */
    public void resetFinished() {
        synchronized (syncFinishedAction) {
            tryAgain = false;
            executed = false;
            this.actionResponseReceived = false;
            actionExecuteCallbackReceived = false;
        }
    }

    public void setTryAgain(boolean tryAgain) {
        this.tryAgain = tryAgain;
    }

    /**
     * All three conditions must hold. A caller that sets expectedDataWasSet to false keeps the
     * action unfinished until it is set back to true.
     */
    public boolean isCompletelyFinished() {
        synchronized (syncFinishedAction) {
            return actionResponseReceived
                    && expectedDataWasSet
                    && actionExecuteCallbackReceived;
        }
    }

    /**
     * With maxTryCount 3, the first three calls return true and raise the count to 3. From the
     * fourth call on, the method returns false and the count stays at 3.
     */
    public boolean increaseTryCount() {
        synchronized (syncFinishedAction) {
            if(tryCount < maxTryCount) {
                tryCount++;
                return true;
            } else
                return false;
        }
    }

    public void setIsExecuted() {
        executed = true;
    }

    public int getTryCount() {
        synchronized (syncFinishedAction) {
            return tryCount;
        }
    }

    /**
     * Applies the same bound as increaseTryCount but does not change the count.
     */
    public boolean isTryAgainPossible() {
        synchronized (syncFinishedAction) {
            return tryCount < maxTryCount;
        }
    }

    public boolean isTryAgain() {
        return tryAgain;
    }

    public boolean isExecuted() {
        return executed;
    }

    public boolean isExpectedDataWasSet() {
        return expectedDataWasSet;
    }

    public void setExpectedDataWasSet(boolean expectedDataWasSet) {
        this.expectedDataWasSet = expectedDataWasSet;
    }

    public byte[] getRawBleCommand() {
        return rawBleCommand;
    }

    public void setRawBleCommand(byte[] rawBleCommand) {
        this.rawBleCommand = rawBleCommand;
    }

    public DeviceData getExpectedData() {
        return expectedData;
    }

    public void setExpectedData(DeviceData expectedData) {
        this.expectedData = expectedData;
    }

}
