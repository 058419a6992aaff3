package com.renrivo.labs.deviceControlLibrary;

public interface CommandQueueCallback {
    /**
     * Runs on the main looper once the timeout has elapsed, unless dequeue ran first.
     */
    void onExecutionTimeout();

    /**
     * Inform communication component, that new command is enqueued and cmd executions should be prepared
     */
    void onCommandEnqueued();
}
