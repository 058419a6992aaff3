/*
 * Base for every log entry. The constructor fills session, person, location and identifier from
 * TobitLogger, creates an empty payload of the given class, and records the file, method and line
 * that built the entry. A lookup that throws NotInitializedException only prints its stack trace
 * and leaves that field null, so entries can still be built before the logger is ready. The level
 * is stored as its int value and mapped back to a LogLevel by getLevel.
 */
package com.Renrivo.android.log.sdk.logModels;

import com.Renrivo.android.log.sdk.LogLevel;
import com.Renrivo.android.log.sdk.TobitLogger;
import com.Renrivo.android.log.sdk.exceptions.NotInitializedException;

public class BaseLog <T> {

    private String sessionUid;
    private String team;
    private String personId;
    private String identifier;
    private int level;
    private Integer locationId;
    private String fileName;
    private String section;
    private Integer lineNumber;
    private T data;

    public BaseLog(Class<T> clazz){
        baseInit(clazz, LogLevel.INFORMATION);
    }

    public BaseLog(Class<T> clazz, LogLevel level) {
        baseInit(clazz, level);
    }

    private void baseInit(Class<T> clazz, LogLevel level){
        team = "apps";
        this.level = level.getValue();

        sessionUid = TobitLogger.getSessionUID();
        try {
            personId = TobitLogger.getConfiguration().getPersonId();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        try {
            locationId = TobitLogger.getConfiguration().getLocationId();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        try {
            identifier = TobitLogger.getConfiguration().getIdentifier();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }

        //region data
        if(clazz != null) {
            try {
                // newInstance needs an accessible no-argument constructor. If it fails, or clazz
                // is null, data stays null until setData is called.
                data = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        //endregion

        //region position
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int index = callerIndex(elements);
        if (index >= 0) {
            fileName = elements[index].getFileName();
            section = elements[index].getMethodName();
            lineNumber = elements[index].getLineNumber();
        }
        //endregion
    }

    /**
     * Scans from the top of the stack. Frames whose class is this object's class or one of its
     * superclasses below Object form the constructor chain, and the first frame after that run is
     * the caller. Example: for a TappStatsLogModel built in an activity's onCreate, the frames of
     * callerIndex, baseInit and the three constructors are log frames, so onCreate's index is
     * returned. If no such frame exists, the result is -1.
     */
    private int callerIndex(StackTraceElement[] elements) {
        boolean inLog = false;
        for (int i = 0; i < elements.length; i++) {
            boolean logFrame = false;
            for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().equals(elements[i].getClassName())) {
                    logFrame = true;
                    break;
                }
            }
            if (logFrame) {
                inLog = true;
            } else if (inLog) {
                return i;
            }
        }
        return -1;
    }

    public void setData(T data){
        this.data = data;
    }

    public LogLevel getLevel(){
        // A stored value that matches no LogLevel falls back to INFORMATION.
        for(int i = 0; i < LogLevel.values().length; i++){
            if(this.level == LogLevel.values()[i].getValue())
                return LogLevel.values()[i];
        }
        return LogLevel.INFORMATION;
    }
}
