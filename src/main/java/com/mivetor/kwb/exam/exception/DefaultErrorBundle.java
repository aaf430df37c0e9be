/*
 * Adapts an exception to ErrorBundle, giving the exception's own message or a fixed fallback text.
 */
package com.mivetor.kwb.exam.exception;

/**
 * Wraps an exception as an ErrorBundle.
 */
public class DefaultErrorBundle implements ErrorBundle {
    private static final String DEFAULT_ERROR_MSG = "Unknown error";

    private final Exception exception;

    public DefaultErrorBundle(Exception exception) {
        this.exception = exception;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public String getErrorMessage() {
        // Only a null exception gets the fallback; an exception whose own message is null still
        // yields null.
        return exception != null ? exception.getMessage() : DEFAULT_ERROR_MSG;
    }
}
