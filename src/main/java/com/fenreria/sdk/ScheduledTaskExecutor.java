/*
 * Shared scheduler with one core thread, created on the first getInstance call. The DiscardPolicy
 * drops rejected tasks silently instead of throwing.
 */
package com.fenreria.sdk;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

final class ScheduledTaskExecutor extends ScheduledThreadPoolExecutor {

    static ScheduledTaskExecutor getInstance() {
        return SingletonHolder.instance;
    }

    private ScheduledTaskExecutor() {
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }

    private static final class SingletonHolder {
        private static final ScheduledTaskExecutor instance = new ScheduledTaskExecutor();
    }
}
