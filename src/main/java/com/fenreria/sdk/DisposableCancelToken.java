/*
 * Adapts an RxJava Disposable to CancelToken, so cancel disposes the wrapped subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class DisposableCancelToken implements CancelToken {

    private Disposable disposable;

    public DisposableCancelToken(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}
