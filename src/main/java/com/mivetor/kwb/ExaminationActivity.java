/*
 * Runs one exam or homework paper as a ViewPager of question pages and shows the result on an
 * achievement screen, sending the score to the server first only for homework that has no earlier
 * score. onCreate reads the intent extras, builds the presenter, shows a loading dialog, starts a
 * polling timer and wires the views; the presenter then calls back through the view methods, above
 * all renderQuestionList. QuestionAdapter creates one fragment per question and records it in
 * mItemMap, which the next button reads to get the page's mark. mScore and mMarks hold the running
 * score that gotoNext, reportScore and its callbacks all share.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.exam.interactor.GetQuestionListUseCase;
import com.mivetor.kwb.exam.model.QuesionDataMapper;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.exam.model.QuestionType;
import com.mivetor.kwb.exam.presentation.fragment.ChoiceQuestionFragment;
import com.mivetor.kwb.exam.presentation.fragment.MatchingQuestionFragment;
import com.mivetor.kwb.exam.presentation.fragment.QuestionFragment;
import com.mivetor.kwb.exam.presentation.fragment.TrueOrFalseQuestionFragment;
import com.mivetor.kwb.exam.presenter.QuestionListPresenter;
import com.mivetor.kwb.exam.repository.QuestionRepository;
import com.mivetor.kwb.exam.view.IQuestionListView;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Examination
 * 考试界面，根据传入的不同的1.questionListUrl，
 *            2.type区别考试还是作业，
 *            3.score来源情况(比如直接点击显示结果，或者之前提交了分数，只是拉取试卷显示)
 * 跳转到不同的Archievement Page
 */
public class ExaminationActivity extends BaseActivity implements IQuestionListView, View.OnClickListener {
    private static final String TAG = ExaminationActivity.class.getSimpleName();

    private static final String EXTRA_EXAM_NAME = "name"; // examination name, used to load the question list
    private static final String EXTRA_BOOK_NAME = "bookName"; // corresponding book's name
    private static final String EXTRA_BOOK_ID = "bookId"; // corresponding book's id
    private static final String EXTRA_EXAM_ID = "examId"; // exam id
    private static final String EXTRA_EXAM_TYPE = "exam_type"; // type- exam (0) or homework
    private static final String EXTRA_SCORE = "exam_score"; // previously submitted score, or null
    public static final int LONG_TIME = 60 * 1000; // timer - 1 min
    public static final int TIME_STEP = 1000; //1 sec

    private View mLoadingView, mRetryView;
    private ViewPager mViewPager;
    private Button mRetry;
    private ProgressBar mExamProgress;
    private TextView mNext;
    private QuestionListPresenter mPresenter;
    private QuestionAdapter mAdapter;
    // query question list detail by this question list url and get id into response
    private String mQuestionName;
    private String mBookName;
    private long mBookId;
    private long mExamId;
    private String mScoreStatus;
    private RequestTimer mTimer = null;
    /**
     * Running sum of the marks of answered pages, kept in step with mMarks.
     */
    private int mScore = 0;
    private long mStartTime;
    private long mEndTime;
    /**
     * Fragments keyed by page position: the adapter adds them as it creates pages and the next
     * button takes them out through popCurrentFragment.
     */
    private SparseArray<QuestionFragment> mItemMap = new SparseArray<>();
    // the mark counted in mScore for each answered page
    private SparseIntArray mMarks = new SparseIntArray();
    private int mType = -1; // 0 for exam, otherwise homework; decides the flag sent to server
    private Dialog mLoadingDialog;

    /**
     * fileID travels as the exam name that the question list is loaded by; a null score means
     * nothing was submitted before.
     */
    public static void startExamination(Context context, long examId, long bookId, String fileID, String bookName, int type, String score) {
        Intent intent = new Intent(context, ExaminationActivity.class);
        intent.putExtra(EXTRA_EXAM_ID, examId);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_EXAM_NAME, fileID);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        intent.putExtra(EXTRA_EXAM_TYPE, type);
        intent.putExtra(EXTRA_SCORE, score);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.examination_activity);
        mQuestionName = getIntent().getStringExtra(EXTRA_EXAM_NAME);
        mBookName = getIntent().getStringExtra(EXTRA_BOOK_NAME);
        // Missing extras fall back to 0 for the ids and -1 for the type.
        mBookId = getIntent().getLongExtra(EXTRA_BOOK_ID, 0);
        mExamId = getIntent().getLongExtra(EXTRA_EXAM_ID, 0);
        mType = getIntent().getIntExtra(EXTRA_EXAM_TYPE, -1);
        mScoreStatus = getIntent().getStringExtra(EXTRA_SCORE);
        // The use case loads questions for mQuestionName on AsyncTask.THREAD_POOL_EXECUTOR, so
        // results come back through the IQuestionListView callbacks rather than here.
        mPresenter = new QuestionListPresenter(new GetQuestionListUseCase(
                getApplicationContext(), mQuestionName, new QuestionRepository(new QuesionDataMapper()), AsyncTask.THREAD_POOL_EXECUTOR));
        mPresenter.setBookId(mBookId);
        mPresenter.setBookName(mBookName);

        // Start time in whole seconds; it is sent with mEndTime when the score is reported.
        mStartTime = System.currentTimeMillis() / 1000;
        createLoadDialog();
        // Counts down 60 seconds, ticking each second to check the presenter's result.
        mTimer = new RequestTimer(LONG_TIME, TIME_STEP);
        setupUI();
        mTimer.start();
    }

    private void setupUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // custom toolbar title
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(mBookName);

        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry);
        mRetry = (Button) findViewById(R.id.retry_button);
        mRetry.setOnClickListener(this);

        mNext = (TextView) findViewById(R.id.exam_next_button);
        mNext.setOnClickListener(this);
        mExamProgress = (ProgressBar) findViewById(R.id.exam_progress);
        mExamProgress.setProgress(0);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 leaves the label and progress unchanged; only later pages update them.
                if (position > 0) {
                    if (position < mAdapter.getCount() - 1) {
                        mNext.setText(R.string.next_question);
                    } else {
                        // The last page's label: exam gives finish_all, homework already scored
                        // gives count_finished, otherwise submit_homework on a green background.
                        if (mType == TYPE_EXAMINATION) {
                            mNext.setText(R.string.finish_all);
                        } else {
                            // 判断之前有没有提交过分数
                            if (mScoreStatus != null) {
                                mNext.setText(R.string.count_finished);
                            } else {
                                mNext.setText(R.string.submit_homework);
                                mNext.setBackgroundResource(R.drawable.cycle_corner_green);
                            }
                        }
                    }
                    // Percent of pages passed, counting from page 0: with 5 questions, position 2
                    // gives 2*100/4 = 50.
                    mExamProgress.setProgress(position * 100 / (mAdapter.getCount() - 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter must exist before setView and initialize, since renderQuestionList fills it
        // and onPageSelected reads its count.
        mAdapter = new QuestionAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mPresenter.setView(this);
        loadQuestionList();
    }

    private void loadQuestionList() {
        // loads asynchronously; the result arrives in renderQuestionList
        mPresenter.initialize();
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves at once; it asks for confirmation first.
        showAlertIfNotFinish();
    }

    private void showAlertIfNotFinish()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null);
        TextView content = (TextView)view.findViewById(R.id.dialog_content);
        // The warning text is formatted with either the exam name or the homework name, chosen by
        // mType.
        content.setText(getString(R.string.dialog_exit_exam_warning, mType == TYPE_EXAMINATION ? getString(R.string.exam_name) : getString(R.string.homework_name)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnConfirm = (Button)view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExaminationActivity.this.finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void renderQuestionList(List<Question> questions) {
        // Each question's book id is set to the lowercased exam name from the intent.
        for (Question q : questions) {
            q.setBookId(mQuestionName.toLowerCase());
        }
        // after all the question is loaded, destroy dialog
        if (questions.size() != 0)
            dissmissLoadDialog();
        mAdapter.setQuestions(questions);
    }

    @Override
    public int getExamType() {
        return mType;
    }

    @Override
    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showRetry() {
        mRetryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRetry() {
        mRetryView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        // The toast uses the application context so it still shows after finish() ends this
        // activity.
        dissmissLoadDialog();
        finish();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Hands the presenter the application context, not the activity.
        return getApplicationContext();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left: {
                onBackPressed();
                break;
            }
            case R.id.exam_next_button:
                // The page's fragment is taken out of mItemMap here and put back below if the
                // question is still unanswered.
                QuestionFragment curFragment = popCurrentFragment();
                if (curFragment != null) {
                    int mark = curFragment.mark();
                    // A negative mark means no answer is chosen yet.
                    if (mark >= 0) {
                        // question answered; a page answered before swaps its earlier mark
                        mScore += mark - mMarks.get(mViewPager.getCurrentItem());
                        mMarks.put(mViewPager.getCurrentItem(), mark);
                        gotoNext();
                    } else {
                        // question not answered
                        mItemMap.put(mViewPager.getCurrentItem(), curFragment);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.please_select_answer, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    private void gotoNext() {
        // Before the last page this only moves forward; on the last page it totals every
        // question's score as the maximum.
        int pos = mViewPager.getCurrentItem();
        if (pos < mAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(pos + 1);
        } else {
            int total = 0;
            for (Question q : mAdapter.questions) {
                total += q.getScore();
            }
            // end of paper
            if (mScoreStatus == null && mType != TYPE_EXAMINATION) {
                reportScore(mScore, total);
            } else {
                ArchivementActivity.startArchievement(ExaminationActivity.this, mScore, total, getString(R.string.finish_button));
                finish();
            }
        }
    }

    /**
     * 上传考试／作业成绩
     * @param score
     * @param total
     */
    private void reportScore(int score, final int total) {
        // The book id is cast to int for the lookup; when no exam record is found nothing is sent
        // and the user stays on the last page.
        ExamModel exam = ExamDbAdapter.getInstance(ExaminationActivity.this).getExamByBookId((int) mBookId);
        if (exam != null) {
            // gotoNext calls this only with mScoreStatus null, so from there this branch is not
            // taken.
            if (mScoreStatus != null) {
                // a score was already submitted
                Toast.makeText(getApplicationContext(), R.string.score_resubmit_notice, Toast.LENGTH_LONG).show();
            } else {
                // dismissed in the report callbacks
                createLoadDialog();
                exam.mScore = String.valueOf(score);
                exam.mExamId = (int) mExamId;
                // Exam maps to 1 and anything else to 2; coming from gotoNext the type is never an
                // exam, so 2 is sent.
                int reportType = mType == TYPE_EXAMINATION ? 1 : 2;
                mEndTime = System.currentTimeMillis() / 1000;
                String questionStatistics = getQuestionStatistics();
                // The score is sent as an integer percent of total: 7 out of 10 gives 70.
                HttpHelper.reportScore(ExaminationActivity.this, exam.mBooksetId, exam.mBookId, exam.mExamId, score * 100 / total, reportType, mStartTime, mEndTime, questionStatistics, new HttpHelper.RequstCallback<Void>() {

                    @Override
                    public void onCompleted(Void result) {
                        Toast.makeText(ExaminationActivity.this.getApplicationContext(), R.string.report_score_success, Toast.LENGTH_SHORT).show();
                        // Total is summed again the same way as in gotoNext; the achievement
                        // screen gets the raw mScore, not the percent.
                        int total = 0;
                        for (Question q : mAdapter.questions) {
                            total += q.getScore();
                        }
                        dissmissLoadDialog();
                        ArchivementActivity.startArchievement(ExaminationActivity.this, mScore, total, getString(R.string.exit_exam));
                        ExaminationActivity.this.finish();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        QuestionFragment curFragment = popCurrentFragment();
                        int mark = curFragment.mark();
                        if (mark >= 0) {
                            mScore -= mark;
                            mMarks.delete(mViewPager.getCurrentItem());
                        }
                        dissmissLoadDialog();
                        Toast.makeText(ExaminationActivity.this.getApplicationContext(), R.string.report_score_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    // return the fragment of the current page and remove it from the map unless it is among the last ones
    private QuestionFragment popCurrentFragment() {
        // The bound compares the position with the number of entries in the map, not with its
        // largest key: with three entries, positions 0 and 1 are removed but position 2 is kept.
        int position = mViewPager.getCurrentItem();
        QuestionFragment fragment = mItemMap.get(position);
        if (position < mItemMap.size() - 1) {
            mItemMap.remove(position);
        }
        return fragment;
    }

    private String getQuestionStatistics() {
        // One JSON object per question with its type, knowledge, ability, difficulty and mark
        // under "score".
        JSONArray jsonArray = new JSONArray();
        try {
            for (Question question : mAdapter.getQuestions()) {
                JSONObject object = new JSONObject();
                object.put("type", question.getContentTypeAsInt());
                object.put("knowledge", question.getKnowledge());
                object.put("ability", question.getAbility());
                object.put("difficulty", question.getDifficulty());
                object.put("score", question.getMark());
                jsonArray.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    private void createLoadDialog() {
        // Each call creates and shows a new dialog and keeps only the latest in mLoadingDialog.
        mLoadingDialog = CommonUtils.createLoadDialog(this);
        mLoadingDialog.show();
    }

    private void dissmissLoadDialog() {
        // Safe to call before any dialog exists; only the dialog last created is closed.
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
    }

    // dismiss a still showing loading dialog and stop a running timer when the activity goes away
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Pages are built lazily by the pager; each call to getItem makes a fresh fragment and records
     * it in mItemMap for the next button.
     */
    private class QuestionAdapter extends FragmentStatePagerAdapter {
        private List<Question> questions = new ArrayList<>();
        private QuestionFragment mCurrentFragment;

        public QuestionAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Copies into the adapter's own list, then notifyDataSetChanged makes the pager ask for
         * pages again.
         */
        public void setQuestions(List<Question> questions) {
            this.questions.clear();
            this.questions.addAll(questions);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            KLog.d("Pos", "getItem: "+position);
            Question question = questions.get(position);
            QuestionType type = question.getType();
            QuestionFragment fragment = null;
            // A type other than JUDGE, SELECTION or PAIR gives a null fragment and leaves mItemMap
            // unchanged.
            if (type == QuestionType.JUDGE) {
                fragment = TrueOrFalseQuestionFragment.newInstance(question, position);
            } else if (type == QuestionType.SELECTION) {
                fragment = ChoiceQuestionFragment.newInstance(question, position);
            } else if (type == QuestionType.PAIR) {
                fragment = MatchingQuestionFragment.newInstance(question, position);
            }
            if (fragment != null) {
                mItemMap.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        public List<Question> getQuestions() {
            return questions;
        }
    }

    private class RequestTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RequestTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick polls the presenter; once its result is no longer -1 the timer stops
            // before its 60 seconds are up.
            if (mPresenter.getResult() != -1) {
                onFinish();
            }
        }

        @Override
        public void onFinish() {
            // Stops further ticks; clearing mTimer then keeps onDestroy from cancelling it a
            // second time.
            cancel(); // stop the request interval
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
