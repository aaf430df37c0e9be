package com.mivetor.kwb.exam.exception;

/**
 * A container for an error thrown by a Layer. It contains
 * both the exception and a error message.
 */
public interface ErrorBundle {

  /**
   * The exception that caused the error, kept alongside its message.
   */
  Exception getException();

  String getErrorMessage();

}
