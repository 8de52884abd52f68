package com.fenreria.sdk;

/**
 * Returned by an image load; cancel() before the answer means no callback.
 */
public interface Cancellable2 {
    void cancel();
}
