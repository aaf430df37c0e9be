/*
 * Shows a true/false question and scores the selection the reader made. newInstance stores the
 * question and its position in the fragment arguments. onCreate casts the inherited question to
 * JudgeQuestion, onCreateView inflates the layout and keeps both radio buttons, and mark reads
 * those buttons, so mark can only run after the view has been created.
 */
package com.mivetor.kwb.exam.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.mivetor.kwb.R;
import com.mivetor.kwb.exam.model.JudgeQuestion;
import com.mivetor.kwb.exam.model.Question;

public class TrueOrFalseQuestionFragment extends QuestionFragment {
    private RadioButton mTrueButton;
    private RadioButton mFalseButton;
    private JudgeQuestion mMyQuestion;

    static public TrueOrFalseQuestionFragment newInstance(Question question, int qNumber) {

        TrueOrFalseQuestionFragment f = new TrueOrFalseQuestionFragment();

        // Supply the question and its position as arguments.
        Bundle args = new Bundle();
        args.putSerializable(ARG_QUESTION, question);
        args.putInt(ARG_POSITION, qNumber);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the supplied question is not a JudgeQuestion.
        mMyQuestion = (JudgeQuestion) mQuestion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_true_or_false_question, container, false);
        setupQuestionView(v);

        mTrueButton = (RadioButton) v.findViewById(R.id.true_button);
        mFalseButton = (RadioButton) v.findViewById(R.id.false_button);

        return v;
    }

    @Override
    public int mark() {
        int score = 0;
        boolean isTrueChecked = mTrueButton.isChecked();
        boolean isFalseChecked = mFalseButton.isChecked();
        // The expected answer is true only when getAnswer equals JudgeQuestion.TRUE; any other
        // value counts as false.
        boolean answer =  mMyQuestion.getAnswer() == JudgeQuestion.TRUE? true : false;

        // A result of -1 means nothing was selected, and the question's mark is left unchanged.
        if (!isTrueChecked && !isFalseChecked) {
            score = -1;
        } else {
            // With one button checked, the true button alone shows the choice: if the answer is
            // false and False is checked, false == false, so the answer is correct.
            if (isTrueChecked == answer) {
                mMyQuestion.setMark(1);
                // A correct answer returns the question's own score, while a wrong one keeps 0 and
                // sets mark 0.
                score = mMyQuestion.getScore();
            } else {
                mMyQuestion.setMark(0);
            }
        }

        return score;
    }
}
