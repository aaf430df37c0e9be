package com.mivetor.kwb.exam.repository;

import android.content.Context;

import com.mivetor.kwb.exam.model.Question;

import java.util.List;

/**
 * Interface that represents a Repository for getting question related data.
 */
public interface IQuestionRepository {
    /**
     * True only when a directory named by the lower-cased fileId exists under the question home.
     */
    boolean isQuestionArchieveDownloaded(Context context, String fileId);
    List<Question> getQuestionList(Context context, String fileId, long bookId, String bookName, DownloadCallback callback);
}
