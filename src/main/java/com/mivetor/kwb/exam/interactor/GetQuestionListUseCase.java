/*
 * Runs a repository query for a book's exam questions on the given executor. The constructor fixes
 * the context, file id and repository. The book id, book name and download callback are set
 * afterwards through setters.
 */
package com.mivetor.kwb.exam.interactor;

import android.content.Context;

import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.exam.repository.DownloadCallback;
import com.mivetor.kwb.exam.repository.IQuestionRepository;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Gets the questions of a book's exam. The repository returns at once with an empty list and
 * hands the downloaded questions to the DownloadCallback later.
 */
public class GetQuestionListUseCase extends UseCase<List<Question>> {
    private Context context;
    private String fileId;
    private IQuestionRepository repository;
    private long bookId;
    private String bookName;
    private DownloadCallback callback;

    public GetQuestionListUseCase(Context context, String fileId, IQuestionRepository repository, Executor executor) {
        super(executor);
        this.context = context;
        this.fileId = fileId;
        this.repository = repository;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public List<Question> buildUseCaseResult() throws Exception {
        return repository.getQuestionList(context, fileId, bookId, bookName, callback);
    }
}
