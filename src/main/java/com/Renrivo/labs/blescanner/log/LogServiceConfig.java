/*
 * Holds the upload settings for LogService: the endpoint given at construction, plus queue size,
 * send interval and request timeout, each with a default that a setter can override.
 */
package com.Renrivo.labs.blescanner.log;

public class LogServiceConfig {
    /**
     * Default delay in milliseconds between upload cycles.
     */
    private static final int DEFAULT_LOGGING_INTERVAL_MS = 20000;
    /**
     * Default Volley request timeout in milliseconds.
     */
    private static final int DEFAULT_SEND_LOGS_TIMEOUT_MS = 10000;
    /**
     * Default count of newest entries kept for upload.
     */
    private static final int DEFAULT_MAX_SIZE_LOG_QUEUE = 100;

    private int maxSizeLogQueue = DEFAULT_MAX_SIZE_LOG_QUEUE;
    private int loggingIntervalMs = DEFAULT_LOGGING_INTERVAL_MS;
    private int sendTimeoutMs = DEFAULT_SEND_LOGS_TIMEOUT_MS;
    private String logEndpoint;

    /**
     * The endpoint is the only required value; it is used as given as the POST target.
     */
    public LogServiceConfig(String logEndpoint) {
        this.logEndpoint = logEndpoint;
    }

    public void setMaxSizeLogQueue(int maxSizeLogQueue) {
        this.maxSizeLogQueue = maxSizeLogQueue;
    }

    public void setLoggingIntervalMs(int loggingIntervalMs) {
        this.loggingIntervalMs = loggingIntervalMs;
    }

    /**
     * Sets the value that getSendTimeoutMs returns, despite the different name.
     */
    public void setSendLogTimeoutMs(int sendTimeoutMs) {
        this.sendTimeoutMs = sendTimeoutMs;
    }

    public int getMaxSizeLogQueue() {
        return maxSizeLogQueue;
    }

    public int getLoggingIntervalMs() {
        return loggingIntervalMs;
    }

    public int getSendTimeoutMs() {
        return sendTimeoutMs;
    }

    public String getLogEndpoint() {
        return logEndpoint;
    }
}
