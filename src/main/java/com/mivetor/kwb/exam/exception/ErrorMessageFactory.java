/*
 * Turns an exception into a localized message from string resources. It first rewrites the
 * exception by its message text, then picks a message by exception type; anything unmatched keeps
 * the generic message.
 */
package com.mivetor.kwb.exam.exception;

import android.content.Context;

import com.mivetor.kwb.R;

import java.net.UnknownHostException;

/**
 * Factory that translate a exception to
 * a user friendly message.
 */
public class ErrorMessageFactory {

	private ErrorMessageFactory() {
	}

	public static String create(Context context, Exception exception) {
		// Matching on message text lets wrapped exceptions still map: text containing "Not Found"
		// counts as a missing question, and text naming UnknownHostException counts as no
		// connection.
		if (exception.getMessage() != null) {
			if (exception.getMessage().contains("Not Found")) {
				exception = new QuestionNotFoundException();
			} else if (exception.getMessage().contains("UnknownHostException")) {
				exception = new UnknownHostException();
			}
		}

		String message = context.getString(R.string.exception_message_generic);

		if (exception instanceof NetworkConnectionException) {
			message = context.getString(R.string.exception_message_no_connection);
		} else if (exception instanceof QuestionNotFoundException) {
			message = context.getString(R.string.exception_message_quesion_not_found);
		} else if (exception instanceof UnknownHostException) {
			message = context.getString(R.string.exception_message_no_connection);
		}

		return message;
	}
}
