/*
 * Base for network tasks that run on one shared thread pool and hand results back to the main
 * thread. Subclasses supply run and call execute to submit themselves. getMainHandler gives them a
 * Handler bound to the main Looper for posting callbacks. The pool and the handler are static and
 * shared by every task, and once shutdown has run, later execute calls submit nothing.
 */
package com.calsavex.ads.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public abstract class AbstractRequestTask implements Runnable {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Up to 10 threads are kept. Further tasks wait in a queue of 200, and extra threads up to 64
     * are started only when that queue is full. Beyond that, CallerRunsPolicy runs the task on the
     * thread that called execute.
     */
    protected static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            10, // Core pool size
            64, // Maximum pool size
            60L, TimeUnit.SECONDS, // Keep-alive time for non-core threads
            new LinkedBlockingQueue<>(200),
            new ThreadPoolExecutor.CallerRunsPolicy()); // Handle overflow
    protected final Request request;

    AbstractRequestTask(Request request) {
        this.request = request;
    }

    /**
     * Waits up to 5 seconds for running and queued tasks, then forces shutdownNow. If interrupted,
     * it forces shutdown and restores the thread's interrupt flag.
     */
    public static void shutdown() {
        if (!EXECUTOR.isShutdown()) {
            EXECUTOR.shutdown();
            try {
                if (!EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                    EXECUTOR.shutdownNow();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                EXECUTOR.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    public void execute() {
        Executor executor = EXECUTOR;
        if (!EXECUTOR.isShutdown()) {
            try {
                executor.execute(this);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }
}
