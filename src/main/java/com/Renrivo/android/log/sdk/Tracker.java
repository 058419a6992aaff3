/*
 * Buffers log entries in a LogCollection, echoes them to the Android console, and flushes them to
 * LoggingService according to the configuration's flush mode. Each send overload buffers the entry
 * only if the configuration allows sending its level, prints it, then calls checkEntries.
 * checkEntries either flushes once the combined entry count reaches the flush count, or starts or
 * stops a one-thread scheduled executor that calls forceSend every flushTime seconds. forceSend
 * hands the collection to LoggingService and clears it, while save writes the three lists as JSON
 * into the default shared preferences instead. The configuration must be set before any send or
 * change callback, because it is read without null checks.
 */
package com.Renrivo.android.log.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Renrivo.android.log.sdk.logModels.BaseLog;
import com.Renrivo.android.log.sdk.logModels.ErrorLogModel;
import com.Renrivo.android.log.sdk.logModels.LogCollection;
import com.Renrivo.android.log.sdk.logModels.LogModel;
import com.Renrivo.android.log.sdk.logModels.TappStatsLogModel;
import com.google.gson.Gson;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tracker implements Configuration.IConfiguration {

    private Configuration configuration;

    /**
     * Non-null exactly while a flush timer exists; startFlushTimer treats it as the
     * already-running flag and stopFlushTimer resets it to null.
     */
    private ScheduledThreadPoolExecutor backgroundExecutor;

    /**
     * Entries gathered since the last forceSend or save; both of those clear it after use.
     */
    private LogCollection logCollection = new LogCollection();

    Tracker() {
    }

    void setConfiguration(Configuration config) {
        configuration = config;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    //region logging

    public void log(BaseLog entry) {
        print(entry);
    }

    /**
     * Unlike log(BaseLog), this prints without asking allowPrintConsole, so every message reaches
     * the console at its level.
     */
    public void log(String message, LogLevel level) {
        if (level == null)
            level = LogLevel.INFORMATION;
        print(message, level);
    }

    /**
     * The entry is printed even when its level is not allowed for sending, subject only to the
     * console filter. checkEntries runs even for a null entry, so the call can still flush or
     * start the timer.
     */
    public synchronized void send(LogModel logEntry) {
        if (logEntry != null) {
            if (configuration.allowSending(logEntry.getLevel())) {
                logCollection.getLogList().add(logEntry);
            }
            this.print(logEntry);
        }
        checkEntries();
    }

    public synchronized void send(ErrorLogModel errorLog) {
        if (errorLog != null) {
            if (configuration.allowSending(errorLog.getLevel())) {
                logCollection.getErrorLogList().add(errorLog);
            }
            this.print(errorLog);
        }
        this.checkEntries();
    }

    public synchronized void send(TappStatsLogModel statsLog) {
        if (statsLog != null) {
            if (configuration.allowSending(statsLog.getLevel())) {
                logCollection.getStatsLogList().getTapps().add(statsLog);
            }
            this.print(statsLog);
        }
        this.checkEntries();
    }

    //endregion

    //region flushMode
    public synchronized void forceSend() {
        // With all three lists empty this does nothing, so timer ticks without entries never start
        // the service.
        if (logCollection.logsAvailable()) {
            LoggingService.Builder.start(TobitLogger.getContext(), this.logCollection);
            logCollection.clearLogs();
        }
    }

    /**
     * Each list is stored under its own LoggingService key; commit writes synchronously. The
     * collection is then cleared so saved entries are not sent again. With nothing buffered,
     * nothing is written, and any values saved earlier stay in place.
     */
    public synchronized void save(Context context) {
        if (logCollection.logsAvailable()){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LoggingService.PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS, new Gson().toJson(logCollection.getLogList()));
            editor.putString(LoggingService.PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR, new Gson().toJson(logCollection.getErrorLogList()));
            editor.putString(LoggingService.PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP, new Gson().toJson(logCollection.getStatsLogList().getTapps()));
            editor.commit();
            logCollection.clearLogs();
        }
    }

    /**
     * Example: in auto mode with flush count 10, the tenth entry counted across all three lists
     * triggers forceSend. Count mode flushes only by size and stops any timer; time mode relies on
     * the timer alone. Any other mode does nothing here.
     */
    private void checkEntries() {
        if (configuration.getFlushMode() == Configuration.FLUSH_MODE_AUTO) {
            if (logCollection.getLogSize() >= configuration.getFlushCount()) {
                this.forceSend();
            }
            // The timer also runs in auto mode, so a batch below the count still goes out after
            // flushTime seconds.
            this.startFlushTimer();
        } else if (configuration.getFlushMode() == Configuration.FLUSH_MODE_COUNT) {
            this.stopFlushTimer();
            if (logCollection.getLogSize() >= configuration.getFlushCount())
                this.forceSend();
        } else if (configuration.getFlushMode() == Configuration.FLUSH_MODE_TIME) {
            this.startFlushTimer();
        }
    }
    //endregion

    //region Timer
    private void startFlushTimer() {
        // Keeps a single timer. A new flushTime only applies after stopFlushTimer has run first,
        // as onConfigurationChanged does.
        if (this.backgroundExecutor != null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Tracker.this.forceSend();
            }
        };
        this.backgroundExecutor = new ScheduledThreadPoolExecutor(1);
        // The first run comes one full period after scheduling. With flushTime 30, forceSend runs
        // at 30 s, 60 s and so on, and it takes the tracker's lock like the send methods.
        this.backgroundExecutor.scheduleAtFixedRate(runnable, configuration.getFlushTime(), configuration.getFlushTime(), TimeUnit.SECONDS);
    }

    private void stopFlushTimer() {
        if (backgroundExecutor == null)
            return;

        // shutdownNow cancels the periodic task and interrupts a run in progress. Clearing the
        // field lets the next startFlushTimer build a fresh executor.
        backgroundExecutor.shutdownNow();
        backgroundExecutor = null;
    }

    //endregion

    //region LocalLog
    private void print(BaseLog log) {
        // The whole entry is serialised with Gson, but only when console output is allowed for its
        // level.
        if (configuration.allowPrintConsole(log.getLevel())) {
            print(new Gson().toJson(log), log.getLevel());
        }
    }

    private void print(String message, LogLevel level) {
        // All levels log under the TobitLogger tag. CRITICAL goes to the error log with a prefix,
        // and levels not listed print nothing.
        switch (level) {
            case INFORMATION:
                Log.i(TobitLogger.class.getSimpleName(), message);
                break;
            case WARNING:
                Log.w(TobitLogger.class.getSimpleName(), message);
                break;
            case ERROR:
                Log.e(TobitLogger.class.getSimpleName(), message);
                break;
            case CRITICAL:
                Log.e(TobitLogger.class.getSimpleName(), "CRITICAL---> " + message);
                break;
        }
    }
    //endregion

    //region configuration
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // checkEntries reads the tracker's stored configuration field, while the disable test
        // below reads the passed-in object.
        this.checkEntries();
        // When sending is disabled, buffered entries are dropped unsent and the service is
        // stopped. Otherwise the timer is rebuilt with the current flushTime; in count mode the
        // next checkEntries stops it again.
        if (configuration.getSendingLevel() == Configuration.SENDING_LEVEL_DISABLE) {
            this.stopFlushTimer();
            logCollection.clearLogs();
            LoggingService.Builder.stop(TobitLogger.getContext());
        } else {
            this.stopFlushTimer();
            this.startFlushTimer();
        }
    }
    //endregion

}
