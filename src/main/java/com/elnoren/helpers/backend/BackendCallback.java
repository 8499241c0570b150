/*
 * onSuccess can receive null, because Gson gives null for an empty body.
 */
package com.elnoren.helpers.backend;

/**
 * Answers of a BackendRequest, on the main looper: onSuccess or onError, then onFinished.
 */
public interface BackendCallback<T> {

    void onSuccess(T response);

    void onError(Exception error);

    void onFinished();
}
