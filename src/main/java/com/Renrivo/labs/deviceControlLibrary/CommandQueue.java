/*
 * Serializes device commands so that only one holds the execution slot at a time. enqueue appends
 * the command to the list, rejecting it with a DeviceException once the list reaches the command's
 * own size limit. It then blocks the calling thread until currentCommand is null, claims the slot
 * and posts a timeout runnable on the main looper. dequeue cancels that runnable, drops the list
 * head, clears the slot and wakes one waiting enqueue. Each finished command needs a dequeue call,
 * because that is the only place the slot is released; without it, later enqueue calls wait
 * forever.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CommandQueue {
    private static final String TAG = BaseUtil.createTag(CommandQueue.class);

    /**
     * Queue Pos 0 = running command = current cmd
     */
    private final List<DeviceCommand> queuedCommands;

    /**
     * Monitor that guards currentCommand and serves for wait/notify between enqueue and dequeue.
     */
    private final Object syncCmdsWaitObject;
    /**
     * Guards the size check, add and remove on queuedCommands, so the limit check and the insert
     * happen as one step.
     */
    private final Object syncExecutionObject;
    /**
     * Guards writes to executionTimeout and the creation and posting of the timeout runnable.
     */
    private final Object syncExecutionTimeout;
    private int executionTimeout;
    /**
     * Bound to the main looper, so the timeout fires on the main thread even though enqueue blocks
     * its own caller.
     */
    private final Handler fallbackHandler;
    /**
     * Timeout task of the command that last claimed the slot, kept so that dequeue can cancel it.
     */
    private Runnable executionCmdTimeoutRunnable;
    /**
     * Non-null while a command owns the execution slot; enqueue waits on this rather than on the
     * list size.
     */
    private DeviceCommand currentCommand;

    public CommandQueue(int executionTimeout) {
        this.executionTimeout = executionTimeout;
        this.syncCmdsWaitObject = new Object();
        this.syncExecutionObject = new Object();
        this.syncExecutionTimeout = new Object();
        this.queuedCommands = new ArrayList<>();
        this.fallbackHandler = new Handler(Looper.getMainLooper());
        currentCommand = null;
        executionCmdTimeoutRunnable = null;
    }

    public void enqueue(final DeviceCommand deviceCommand, final CommandQueueCallback callback) throws DeviceException {
        // The limit counts the running command too, because the head stays in the list until
        // dequeue; with a limit of 3 and one running plus two waiting, a fourth call throws.
        int maxCommandQueueSize = deviceCommand.getSettings().getMaxCommandQueueSize();
        synchronized (syncExecutionObject) {
            if (queuedCommands.size() >= maxCommandQueueSize) {
                LogUtil.w(TAG, "new command --> queue too big!", LogUtil.createLogData("executionCmdList.size(): "+queuedCommands.size()+", maxsize: "+maxCommandQueueSize));
                throw new DeviceException(ProgressErrorType.COMMAND_QUEUE_TOO_BIG, "executionCmdList.size() = "+queuedCommands.size()+", maxsize = "+maxCommandQueueSize);
            }
            queuedCommands.add(deviceCommand);
            callback.onCommandEnqueued();
        }

        synchronized (syncCmdsWaitObject) {
            // A loop, not an if: a woken thread re-checks the slot, and an interrupted or failed
            // wait is only logged before it waits again.
            while (currentCommand != null) {
                try {
                    LogUtil.d(TAG, "new command --> wait until last cmd finished...", LogUtil.createLogData("(queuedCommands.size() = "+queuedCommands.size()+")"));
                    syncCmdsWaitObject.wait();
                } catch (Exception e) {
                    LogUtil.e(TAG, e, "executionWaitObj wait error");
                }
            }

            currentCommand = deviceCommand;
        }

        synchronized (syncExecutionTimeout) {
            executionCmdTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtil.w(TAG, "execute command --> execution timeout", LogUtil.createLogData("after " + executionTimeout + "ms"));
                    callback.onExecutionTimeout();
                }
            };

            // The timer starts only after the slot is claimed, so time spent waiting does not
            // count; with 35000 the callback fires 35 s later unless dequeue removes it.
            fallbackHandler.postDelayed(executionCmdTimeoutRunnable, executionTimeout);
        }
    }

    public void dequeue() {
        // Null until the first command has claimed the slot.
        if(executionCmdTimeoutRunnable != null){
            try{
                fallbackHandler.removeCallbacks(executionCmdTimeoutRunnable);
            }catch (Exception e){
                LogUtil.w(TAG, e, "commandExecutionFinished --> removeCallbacks error", LogUtil.createLogData("e.getMessage():"+e.getMessage()));
            }
        }

        int cmdQueueSize = 0;
        synchronized (syncExecutionObject) {
            // With an empty list, dequeue leaves the list alone but still clears the slot below.
            if(queuedCommands.size() > 0) {
                try {
                    queuedCommands.remove(0);
                    cmdQueueSize = queuedCommands.size();
                } catch (Exception e) {
                    LogUtil.e(TAG, e, "executionCmdList.remove(0) error");
                }
            }
        }

        synchronized (syncCmdsWaitObject) {
            // Clearing the slot and then notifying wakes one blocked enqueue, which re-checks the
            // loop condition and claims the slot.
            currentCommand = null;
            try {
                syncCmdsWaitObject.notify();
            } catch (Exception e) {
                LogUtil.e(TAG, e, "executionWaitObj wait error");
            }
        }

        LogUtil.v(TAG, "dequeued command finished", LogUtil.createLogData("new cmdQueueSize: "+cmdQueueSize));
    }

    public int getExecutionTimeout() {
        return executionTimeout;
    }

    /**
     * Affects only timeouts posted after this call; a runnable already posted keeps its old delay.
     */
    public void setExecutionTimeout(int executionTimeout) {
        synchronized (syncExecutionTimeout) {
            this.executionTimeout = executionTimeout;
        }
    }
}
