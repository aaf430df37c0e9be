package com.lidroid.xutils.exception;

/**
 * Stands in for xUtils' HttpException: why a request failed.
 */
public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }
}
