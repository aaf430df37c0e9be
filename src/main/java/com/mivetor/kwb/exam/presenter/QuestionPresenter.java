/*
 * Holds one question and renders it in the attached view each time resume is called. setView must
 * come before resume, because showQuestionInView dereferences questionView. destroy drops both
 * references.
 */
package com.mivetor.kwb.exam.presenter;

import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.exam.view.IQuestionView;

/**
 * Presenter that controls communication between view and models of the presentation
 * layer.
 */
public class QuestionPresenter implements IPresenter {
    private IQuestionView questionView;
    private Question question;

    public QuestionPresenter(Question question) {
        this.question = question;
    }
    public void setView(IQuestionView view) {
        this.questionView = view;

    }

    private void showQuestionInView(Question question) {
        this.questionView.renderQuestion(question);
    }

    @Override
    public void resume() {
        this.showQuestionInView(question);
    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {
        // Clearing the references lets the question and the view be garbage collected once the
        // screen is gone.
        question = null;
        questionView = null;
    }
}
