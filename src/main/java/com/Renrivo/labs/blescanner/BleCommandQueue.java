/*
 * Runs BLE write commands one at a time and turns away new ones once three are waiting or running.
 * enqueueCommand starts a thread per command that reserves a slot in the static list, blocks on
 * executionWaitObj until no command is current, claims the current slot, arms a 15-second timeout
 * and then calls onCommandReady. The caller must call commandExecutionFinished once per command;
 * it cancels the timeout, frees one list slot and wakes one waiting thread. The list, current
 * device and lock objects are static, so every instance shares them, while the handler and timeout
 * are per instance.
 */
package com.Renrivo.labs.blescanner;

import android.os.Handler;

import com.Renrivo.labs.blescanner.enums.BleSendResultType;
import com.Renrivo.labs.blescanner.interfaces.BleCommandQueueCallback;
import com.Renrivo.labs.blescanner.log.LogService;

import java.util.ArrayList;
import java.util.List;

class BleCommandQueue {

    private static final Object synchronizedSendObject = new Object();
    private static final Object executionWaitObj = new Object();
    private static final String TAG = "BleCommandQueue";

    // *** Execution
    private static final List<BleDevice> waitForExecutionCmdList = new ArrayList<>();
    private static BleDevice currentCommandDevice = null;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the queue must be
     * created on a thread with a looper, and the timeout runs there.
     */
    private Handler executionHandler = new Handler();
    private Runnable executionCmdTimeoutRunnable;


    void enqueueCommand(final BleDevice bleDevice, final BleCommandQueueCallback readyCallback) {


        new Thread() {

            @Override
            public void run() {

                synchronized (synchronizedSendObject) {

                    // *** if list too big --> cancel command
                    if (waitForExecutionCmdList.size() >= 3) {
                        LogService.addInfoToLogs(TAG, "new bleCommand --> queue too big! , executionCmdList.size() = "
                                + waitForExecutionCmdList.size() + ", maxsize = " + 3);

                        readyCallback.onCommandError(BleSendResultType.COMMAND_QUEUE_TOO_BIG);
                        return;
                    }

                    waitForExecutionCmdList.add(bleDevice);
                }

                synchronized (executionWaitObj) {

                    // *** if last command still in progress --> wait
                    while (currentCommandDevice != null) {
                        try {
                            LogService.addInfoToLogs(TAG, "new ble command --> wait until last cmd finished... " +
                                    "(waitForExecutionCmdList.size() = " + waitForExecutionCmdList.size() + ")");

                            executionWaitObj.wait();

                            LogService.addInfoToLogs(TAG, "command --> wait finished.");

                        } catch (Exception e) {
                            LogService.addErrorToLogs(TAG, "executionWaitObj wait error: ", e.getMessage());
                        }
                    }

                    // *** start command execution
                    currentCommandDevice = bleDevice;
                    LogService.addInfoToLogs(TAG, "execute cmd --> , executionCmdList.size() = "
                            + waitForExecutionCmdList.size() + ", maxsize = " + 3);
                }


                // *** execute command
                try {

                    // *** create timeout runnable
                    executionCmdTimeoutRunnable = new Runnable() {

                        @Override
                        public void run() {
                            LogService.addWarningToLogs(TAG, "executeCommand --> execution timeout after 15s, ");
                            // The queue does not free the slot itself here; the callback must call
                            // commandExecutionFinished, as BleClient's does.
                            readyCallback.onCommandError(BleSendResultType.EXECUTION_NEEDS_TOO_LONG);
                        }
                    };

                    // *** start timeout runnable
                    executionHandler.postDelayed(executionCmdTimeoutRunnable, 15000); // * timeout

                    // *** notify system, that device is ready...
                    readyCallback.onCommandReady();

                } catch (Exception e) {
                    LogService.addErrorToLogs(TAG, "executeCommand error: ", e.getMessage());
                    commandExecutionFinished();
                    readyCallback.onCommandError(BleSendResultType.EXCEPTION);
                }
            }

        }.start(); // start thread

    }


    void commandExecutionFinished() {

        // *** 1
        if (executionCmdTimeoutRunnable != null) {
            try {
                executionHandler.removeCallbacks(executionCmdTimeoutRunnable);
            } catch (Exception e1) {
                LogService.addWarningToLogs(TAG, "commandExecutionFinished --> handler.removeCallbacks(executionCmdTimeoutRunnable) -- error: " + e1.getMessage());
            }
        }

        // *** 2
        synchronized (synchronizedSendObject) {

            if (waitForExecutionCmdList.size() > 0) {
                try {
                    // Entries only count commands, so removing the oldest frees one slot whichever
                    // command finished.
                    waitForExecutionCmdList.remove(0);
                } catch (Exception e) {
                    LogService.addErrorToLogs(TAG, "executionCmdList.remove(0) error", e.getMessage());
                }
            }
        }

        // *** 3
        synchronized (executionWaitObj) {

            currentCommandDevice = null;

            // *** notify enqueueCommand for new command to be send...
            try {
                executionWaitObj.notify();
            } catch (Exception e) {
                LogService.addErrorToLogs(TAG, "executionWaitObj wait error: ", e.getMessage());
            }

        }

        LogService.addInfoToLogs(TAG, "commandExecutionFinished");
    }

}
