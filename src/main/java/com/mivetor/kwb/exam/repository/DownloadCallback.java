/*
 * Receives the result of a question download: the question list, or an error message string.
 */
package com.mivetor.kwb.exam.repository;

import com.mivetor.kwb.exam.model.Question;

import java.util.List;

public interface DownloadCallback {
    void onComplete(List<Question> questions);
    void onError(String errorMessage);
}
