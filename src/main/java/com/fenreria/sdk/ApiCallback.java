/*
 * Receives either a typed result or a failure code, message and action.
 */
package com.fenreria.sdk;

public interface ApiCallback<T> {

    void onSuccess(T t);

    void onFailure(int code, String message, String action);
}
