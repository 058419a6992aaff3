/*
 * Stats entry that stamps its construction time in epoch milliseconds after the base constructor
 * has captured context and caller position, and carries an optional app name.
 */
package com.Renrivo.android.log.sdk.logModels;

import com.Renrivo.android.log.sdk.LogLevel;

public class StatsLogModel <T> extends BaseLog<T> {

    private long logTime;
    private String appName;

    public StatsLogModel(Class<T> clazz){
        super(clazz);
        logTime = System.currentTimeMillis();
    }

    public StatsLogModel(Class<T> clazz, LogLevel level){
        super(clazz, level);
        logTime = System.currentTimeMillis();
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
