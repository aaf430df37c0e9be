/*
 * Generic result callback: a value of type T on success, or a Throwable on failure.
 */
package com.mivetor.kwb.exam.repository;

public interface IAsyncGetCallback<T> {
    void onComplete(T t);
    void onError(Throwable throwable);
}
