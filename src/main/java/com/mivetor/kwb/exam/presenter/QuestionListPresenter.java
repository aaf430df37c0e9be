/*
 * Drives a question-list screen. initialize hides the retry option, shows loading and runs the use
 * case. The callback that fires then hides loading and either renders the list or shows an error
 * with retry. setView must come before initialize, because every view helper dereferences
 * listView. The outcome is stored in mStatus and read through getResult. Two callbacks update the
 * view the same way: downloadCallback takes string errors, and GetQuestionListUseCaseCallback,
 * passed to execute, takes a Throwable.
 */
package com.mivetor.kwb.exam.presenter;

import android.support.annotation.NonNull;

import com.mivetor.kwb.exam.exception.DefaultErrorBundle;
import com.mivetor.kwb.exam.exception.ErrorBundle;
import com.mivetor.kwb.exam.exception.ErrorMessageFactory;
import com.mivetor.kwb.exam.interactor.GetQuestionListUseCase;
import com.mivetor.kwb.exam.interactor.IUseCaseCallback;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.exam.repository.DownloadCallback;
import com.mivetor.kwb.exam.view.IQuestionListView;

import java.util.List;

/**
 * Presenter that controls communication between view and models of the presentation
 * layer.
 */
public class QuestionListPresenter implements IPresenter {
    private GetQuestionListUseCase getQuestionListUseCase;
    private IQuestionListView listView;
    /**
     * -1 until a callback runs, then 1 after success or 0 after failure.
     */
    private int mStatus = -1;
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onComplete(List<Question> questions) {
            hideViewLoading();
            hideViewRetry();
            showQuestionListInView(questions);
            setResult(1);
        }

        @Override
        public void onError(String errorMessage) {
            hideViewLoading();
            // Wrapping the string in an Exception lets it go through the same ErrorMessageFactory
            // path as thrown errors.
            showErrorMessage(new DefaultErrorBundle(new Exception(errorMessage)));
            showViewRetry();
            setResult(0);
        }
    };

    public QuestionListPresenter(GetQuestionListUseCase getQuestionListUseCase) {
        this.getQuestionListUseCase = getQuestionListUseCase;
    }

    public void setView(@NonNull IQuestionListView view) {
        this.listView = view;
    }

    public void initialize() {
        this.loadQuestionList();
    }

    private void loadQuestionList() {
        this.hideViewRetry();
        this.showViewLoading();
        this.getQuestionList();
    }

    private void showViewLoading() {
        this.listView.showLoading();
    }

    private void hideViewLoading() {
        this.listView.hideLoading();
    }

    private void hideViewRetry() {
        this.listView.hideRetry();
    }

    private void showViewRetry() {
        this.listView.showRetry();
    }

    private void showErrorMessage(ErrorBundle errorBundle) {
        // ErrorMessageFactory needs the view's context to build the text that is displayed.
        String errorMessage = ErrorMessageFactory.create(this.listView.getContext(),
                errorBundle.getException());
        this.listView.showError(errorMessage);
    }

    private void showQuestionListInView(List<Question> questionList) {
        this.listView.renderQuestionList(questionList);
    }

    private void getQuestionList() {
        // downloadCallback is set right before execute, after any callback given earlier through
        // setCallback.
        getQuestionListUseCase.setCallback(downloadCallback);
        this.getQuestionListUseCase.execute(new GetQuestionListUseCaseCallback());
    }

    /**
     * No lifecycle work happens here; loading starts only from initialize.
     */
    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {

    }


    /**
     * Callback handed to execute; it mirrors downloadCallback but receives a Throwable instead of
     * a message string.
     */
    private class GetQuestionListUseCaseCallback implements IUseCaseCallback<List<Question>> {

        @Override
        public void onComplete(List<Question> questionList) {
            QuestionListPresenter.this.hideViewLoading();
            QuestionListPresenter.this.hideViewRetry();
            QuestionListPresenter.this.showQuestionListInView(questionList);
            setResult(1);
        }

        @Override
        public void onError(Throwable e) {
            QuestionListPresenter.this.hideViewLoading();
            // The cast requires the reported Throwable to be an Exception, the type
            // DefaultErrorBundle is built from at the other call site.
            QuestionListPresenter.this.showErrorMessage(new DefaultErrorBundle((Exception) e));
            QuestionListPresenter.this.showViewRetry();
            setResult(0);
        }
    }

    private void setResult(int status) {
        mStatus = status;
    }

    public int getResult() {
        return mStatus;
    }

    /**
     * Forwards the book id to the use case, which holds the request parameters.
     */
    public void setBookId(long id) {
        this.getQuestionListUseCase.setBookId(id);
    }

    public void setBookName(String name) {
        this.getQuestionListUseCase.setBookName(name);
    }

    public void setCallback(DownloadCallback callback) {
        this.getQuestionListUseCase.setCallback(callback);
    }
}
