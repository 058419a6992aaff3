package com.Renrivo.android.slitte.service.hbrecorder;

/**
 * Told by {@link HBRecorder} when a screen recording starts, is complete or fails.
 */
public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    /**
     * Receives the recorder's error code together with a readable reason.
     */
    void HBRecorderOnError(int errorCode, String reason);
}
