package com.mivetor.kwb.exam.exception;

/**
 * The exam of a book is not on the server.
 */
public class QuestionNotFoundException extends Exception {
}
