/*
 * Wraps an RxJava Disposable as a Cancellable2; ImageRequest.load returns one so callers can
 * dispose an image load.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class DisposableCancellable implements Cancellable2 {

    private final Disposable disposable;

    public DisposableCancellable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}
