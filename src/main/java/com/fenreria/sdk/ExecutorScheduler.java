/*
 * Supplies RxJava Schedulers backed by one shared five-thread pool, created lazily and recreated
 * if it was shut down.
 */
package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorScheduler {

    private static volatile ExecutorService executor;

    private static ExecutorService obtainExecutor() {
        // Double-checked locking: the volatile field makes the unlocked check see a finished pool,
        // and the second check stops two threads creating one each.
        if (executor == null || executor.isShutdown()) {
            synchronized (ExecutorScheduler.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return executor;
    }

    public static Scheduler getScheduler() {
        // Each call wraps the same executor in a new Scheduler.
        return Schedulers.from(obtainExecutor());
    }
}
