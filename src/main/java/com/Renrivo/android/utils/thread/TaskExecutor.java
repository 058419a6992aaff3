/*
 * Offers static ways to run a Runnable on the calling thread, on a shared growing pool, or on a
 * cached pool that returns a Future, and starts AsyncTasks on the shared pool.
 */
package com.Renrivo.android.utils.thread;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    /**
     * The SynchronousQueue hands each task straight to a thread, so a new thread is started
     * whenever all are busy; idle threads beyond the one core thread wait Long.MAX_VALUE
     * nanoseconds before ending.
     */
    public static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory());
    public static final ExecutorService executorService = Executors.newCachedThreadPool();

    public static class SyncExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    public static void executeSynchronous(Runnable task) {
        new SyncExecutor().execute(task);
    }

    public static void executeAsynchronous(Runnable task) {
        threadPoolExecutor.execute(task);
    }

    public static Future<?> submitTask(Runnable task) {
        return executorService.submit(task);
    }

    /**
     * From Honeycomb on, the task runs on the shared pool rather than on the platform's default
     * executor.
     */
    public static <T, K, M> void executeAsyncTask(AsyncTask<T, K, M> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(threadPoolExecutor, params);
        } else {
            asyncTask.execute(params);
        }
    }


}
