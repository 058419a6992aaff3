/*
 * Stats entry for a tapp, carrying its id and a duration whose unit callers choose. Tracker keeps
 * these in the StatsCollection inside LogCollection.
 */
package com.Renrivo.android.log.sdk.logModels;

import com.Renrivo.android.log.sdk.LogLevel;

public class TappStatsLogModel <T> extends StatsLogModel<T> {
    private Integer tappId;
    private long duration;

    public TappStatsLogModel(Class<T> clazz){
        super(clazz);
    }

    public TappStatsLogModel(Class<T> clazz, LogLevel level){
        super(clazz, level);
    }

    public void setTappId(Integer tappId){
        this.tappId = tappId;
    }
    public void setDuration(long duration){
        this.duration = duration;
    }
}
