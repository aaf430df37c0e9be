package com.lidroid.xutils.http;

/**
 * Stands in for xUtils' ResponseInfo: the result of a finished request (for a download, the
 * file written).
 */
public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
