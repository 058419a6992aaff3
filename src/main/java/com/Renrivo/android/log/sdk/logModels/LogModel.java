/*
 * General log entry that adds a free-text message, an optional custom number and custom text to
 * the base fields; its level defaults to INFORMATION. Tracker buffers these in the plain log list.
 */
package com.Renrivo.android.log.sdk.logModels;

import com.Renrivo.android.log.sdk.LogLevel;

public class LogModel <T> extends BaseLog<T> {
    private String message;
    private Integer customNumber;
    private String customText;

    public LogModel(Class<T> clazz){
        super(clazz);
    }

    public LogModel(Class<T> clazz, LogLevel level){
        super(clazz, level);
    }

    public void setMessage(String message){
        this.message = message;
    }
    public void setCustomNumber(Integer customNumber){
        this.customNumber = customNumber;
    }
    public void setCustomText(String customText){
        this.customText = customText;
    }
}
