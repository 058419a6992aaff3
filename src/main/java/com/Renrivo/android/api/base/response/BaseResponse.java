package com.Renrivo.android.api.base.response;

/**
 * The envelope of every answer of the backend: {"success": .., "timestamp": .., "data": ..}
 */
public class BaseResponse<T> {

    /**
     * False when absent or newly constructed, as in checkError's fallback.
     */
    private boolean success;

    private int timestamp;

    private T data;

    public boolean isSuccess() {
        return success;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public T getData() {
        return data;
    }
}
