/*
 * Receives a decoded image on success, or a bare error notice.
 */
package com.fenreria.sdk;

public interface ImageListener<T> {

    void onSuccess(T resource);

    void onError();
}
