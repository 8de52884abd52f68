package com.fenreria.sdk;

/**
 * Returned by RequestExecutor; cancel() before the answer means no callback.
 */
public interface CancelToken {
    void cancel();
}
