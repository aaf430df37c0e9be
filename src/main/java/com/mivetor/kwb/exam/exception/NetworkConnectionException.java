package com.mivetor.kwb.exam.exception;

/**
 * The questions could not be fetched for lack of a network connection.
 */
public class NetworkConnectionException extends Exception {
}
