/*
 * Holds pending entries in three lists, plain, error and tapp stats, and each getter creates its
 * list on first use, so callers never see null. Tracker appends through the getters, uses
 * logsAvailable and getLogSize to decide when to flush, and empties everything with clearLogs.
 * merge appends another collection's entries into this one and returns this, leaving the
 * argument's lists untouched.
 */
package com.Renrivo.android.log.sdk.logModels;

import java.util.ArrayList;

public class LogCollection implements Cloneable {

    private ArrayList<LogModel> logList;

    public ArrayList<LogModel> getLogList() {
        if(logList == null){
            logList = new ArrayList<>();
        }
        return logList;
    }

    public void addLog(LogModel log) {
        this.getLogList().add(log);
    }

    private ArrayList<ErrorLogModel> errorLogList;

    public ArrayList<ErrorLogModel> getErrorLogList() {
        if(errorLogList == null){
            errorLogList = new ArrayList<>();
        }
        return errorLogList;
    }

    public void addErrorLog(ErrorLogModel log) {
        this.getErrorLogList().add(log);
    }


    private StatsCollection statsLogList;

    public StatsCollection getStatsLogList() {
        if(statsLogList == null){
            statsLogList = new StatsCollection();
        }
        return statsLogList;
    }

    public void addTappStatsLog(TappStatsLogModel log) {
        this.getStatsLogList().getTapps().add(log);
    }

    public boolean logsAvailable() {
        if (this.getLogList().size() > 0 || this.getErrorLogList().size() > 0 || this.getStatsLogList().getTapps().size() > 0)
            return true;
        return false;
    }

    public void clearLogs() {
        this.getLogList().clear();
        this.getErrorLogList().clear();
        this.getStatsLogList().getTapps().clear();
    }

    /**
     * Counts all three lists together. For example, 4 plain, 1 error and 5 stats entries give 10,
     * which is the number compared against the flush count.
     */
    public int getLogSize() {
        return this.getLogList().size() + this.getErrorLogList().size() + this.getStatsLogList().getTapps().size();
    }

    public LogCollection merge(LogCollection colleciton){
        this.getLogList().addAll(colleciton.getLogList());
        this.getErrorLogList().addAll(colleciton.getErrorLogList());
        this.getStatsLogList().getTapps().addAll(colleciton.getStatsLogList().getTapps());

        return this;
    }

    /**
     * Returns a new list ordered as plain entries, then error entries, then stats entries. The
     * entry objects themselves are shared with this collection.
     */
    public ArrayList<BaseLog> getAllLogs(){
        ArrayList<BaseLog> logs = new ArrayList<>();

        logs.addAll(this.getLogList());
        logs.addAll(this.getErrorLogList());
        logs.addAll(this.getStatsLogList().getTapps());

        return logs;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
